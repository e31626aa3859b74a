/*
 * Builds ImageFragment's gallery items off the main thread, then binds them to the Gallery and
 * selects the item matching the picked file. onPreExecute shows the progress bar, and
 * doInBackground turns each supported file into a VSMediaItem appended to
 * fragment.galleryMediaItems. onPostExecute hides the progress, puts a fresh PicAdapter on the
 * gallery, shows it and sets the selection. All state lives in the fragment's fields, so
 * baseLocalPath and supportedFileFormat must be set before execute.
 */
package com.welderia.smartcenter.presentation.fragments

import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.Gallery

import com.welderia.entity.VSMediaItem
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.dlna.PicAdapter
import com.welderia.smartcenter.utilities.app.isDebugBuild

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class LoadGalleryImagesTask(private val fragment: ImageFragment, private val files: List<File>) : AsyncTask<Void, Void, String>() {

    override fun onPreExecute() {
        super.onPreExecute()
        fragment.mActivity?.runOnUiThread(ProgressShowRunnable())
    }


    private inner class ProgressShowRunnable : Runnable {
        override fun run() {
            if (fragment.view?.findViewById<View>(R.id.progressBarInGallery) != null) {
                fragment.view?.findViewById<View>(R.id.progressBarInGallery)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Files are skipped when their kind does not match galleryMimeType or getMediaType gives null.
     * count grows only for kept files, so ids run 0..n-1 in list order.
     */
    override fun doInBackground(vararg params: Void?): String {
        if (isDebugBuild(this)) {
            Log.d("ANIMATION", "LOAD START")
        }
        fragment.let {
            var count = 0
            var name: String? = null
            files.forEach { file ->
                val newItem: VSMediaItem?
                val path = file.path
                // True for a VIDEO file in an "image" gallery or an IMAGE file in a "video"
                // gallery.
                var filter = (fragment.getMediaType(path) === ImageFragment.MediaType.VIDEO && fragment.galleryMimeType.equals(
                    "image",
                    ignoreCase = true
                )
                        || fragment.getMediaType(path) === ImageFragment.MediaType.IMAGE && fragment.galleryMimeType.equals("video", ignoreCase = true))

                filter = filter || fragment.getMediaType(path) == null

                if (filter) {
                    return@forEach
                }

                name = file.path.substring(
                    file.path.lastIndexOf("/") + 1,
                    file.path.length
                )

                newItem = VSMediaItem()
                newItem.title = name
                fragment.applyMediaTypeInfo(newItem, name!!)
                newItem.localPath = file.path
                newItem.id = count++
                var encodedString: String? = null
                try {
                    // URLEncoder turns spaces into "+", so "my pic.jpg" becomes "my+pic.jpg".
                    encodedString = URLEncoder.encode(name, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                newItem.uri = fragment.baseLocalPath + encodedString
                fragment.galleryMediaItems.add(newItem)
            }
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        if (isDebugBuild(this)) {
            Log.d("ANIMATION", "LOAD END")
        }
        fragment.mActivity?.runOnUiThread(GalleryPopulateRunnable())
    }


    /**
     * Titles are compared with selectedMediaItemName ignoring case. With items "a.jpg" and "b.png"
     * and the name "B.PNG" the position becomes 1; when nothing matches in a non-empty list it
     * ends at 0.
     */
    private inner class GalleryPopulateRunnable : Runnable {
        override fun run() {
            if (fragment.view?.findViewById<View>(R.id.progressBarInGallery) != null) {
                fragment.view?.findViewById<View>(R.id.progressBarInGallery)?.visibility = View.INVISIBLE
            }
            fragment.galleryAdapter = PicAdapter(
                fragment.mActivity,
                R.styleable.PicGallery,
                0,
                fragment.galleryMediaItems
            )
            fragment.view?.findViewById<Gallery>(R.id.gallery)?.adapter = fragment.galleryAdapter
            fragment.view?.findViewById<Gallery>(R.id.gallery)?.visibility = View.VISIBLE
            fragment.galleryAdapter?.notifyDataSetChanged()
            var index = 0
            loop@ for (item in fragment.galleryMediaItems) {
                if (item.title.equals(fragment.selectedMediaItemName, ignoreCase = true)) {
                    if (isDebugBuild(this@LoadGalleryImagesTask)) {
                        Log.d(fragment.TAG, "GALLERY SELECTED POSITION : $index")
                    }
                    fragment.selectedPosition = index
                    break@loop
                }
                index++
                fragment.selectedPosition = 0
            }
            fragment.view?.findViewById<Gallery>(R.id.gallery)?.setSelection(fragment.selectedPosition)
            // On an empty list selectedMediaItem keeps its previous value.
            if (fragment.galleryMediaItems.size > 0) {
                fragment.selectedMediaItem = fragment.galleryMediaItems[fragment.selectedPosition]
            }
        }
    }

}

/*
 * Gives a Gallery one square ImageView per media item, showing a thumbnail built from the item's
 * local file. Thumbnails are made on first display and kept in a map by path, so scrolling back
 * reuses them. Items without a path, or whose thumbnail cannot be made, show a fixed video image.
 */
package com.welderia.smartcenter.presentation.dlna

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Gallery
import android.widget.ImageView
import com.welderia.entity.VSMediaItem
import com.welderia.smartcenter.R

/**
 * Thumbnails of the media items for an android.widget.Gallery. The item background is the
 * theme's galleryItemBackground, read through the given styleable (PicGallery).
 */
class PicAdapter(
    private val ctx: Context?,
    styleable: IntArray,
    defStyle: Int,
    private val items: ArrayList<VSMediaItem>
) : BaseAdapter() {
    private val itemBackground: Int
    private val thumbnails = HashMap<String, Bitmap?>()

    init {
        // When ctx is null, no attributes are read and the background stays 0, which getView
        // treats as none.
        val attributes = ctx?.obtainStyledAttributes(null, styleable, 0, defStyle)
        itemBackground = attributes?.getResourceId(R.styleable.PicGallery_android_galleryItemBackground, 0) ?: 0
        attributes?.recycle()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = items[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val imageView = convertView as? ImageView ?: ImageView(ctx).apply {
            // 96 dp in pixels; for example, density 2.0 gives 192 px.
            val size = (96 * resources.displayMetrics.density).toInt()
            layoutParams = Gallery.LayoutParams(size, size)
            scaleType = ImageView.ScaleType.CENTER_CROP
            if (itemBackground != 0) setBackgroundResource(itemBackground)
        }
        val path = items[position].localPath
        // getOrPut treats a stored null as missing, so a failed thumbnail is tried again on the
        // next bind.
        val bitmap = path?.let { thumbnails.getOrPut(it) { thumbnail(it, items[position].mediatype) } }
        if (bitmap != null) imageView.setImageBitmap(bitmap) else imageView.setImageResource(R.drawable.video_thumbnail)
        return imageView
    }

    private fun thumbnail(path: String, mediatype: String?): Bitmap? {
        if (mediatype == "video") {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Halves while both sides would stay at least 192 px after one more halving. Example:
        // 1000×800 gives sample 4 (250×200), since halving again would give 125 wide.
        while (bounds.outWidth / (sample * 2) >= 192 && bounds.outHeight / (sample * 2) >= 192) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}

package com.welderia.smartcenter.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welderia.smartcenter.TheApp
import timber.log.Timber
import java.io.IOException

/**
 * The brand logos an OEM build ships as assets (oem/<file>), shown instead of the app's own
 * drawables. An entry whose file is missing stays null and the screens keep their default image.
 */
enum class OemDrawableHandler(private val assetPath: String) {
    SPLASHLOGO("oem/splash_logo.png"),
    MAINLOGO("oem/main_logo.png"),
    ONOFFLOGO("oem/on_off_logo.png");

    private val bitmapLiveData = MutableLiveData<Bitmap>()

    var data: Bitmap? = null
        private set

    fun liveData(): LiveData<Bitmap> = bitmapLiveData

    private fun load() {
        try {
            TheApp.applicationContext().assets.open(assetPath).use { stream ->
                BitmapFactory.decodeStream(stream)?.let {
                    data = it
                    bitmapLiveData.postValue(it)
                }
            }
        } catch (e: IOException) {
            Timber.d("No OEM drawable %s", assetPath)
        }
    }

    companion object {
        /** Decodes every entry's asset off the main thread. */
        fun loadBrandDrawables() {
            Thread { values().forEach { it.load() } }.start()
        }
    }
}

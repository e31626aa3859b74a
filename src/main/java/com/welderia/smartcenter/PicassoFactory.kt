package com.welderia.smartcenter

import com.squareup.picasso.Picasso

/** Builds the app's Picasso (TheApp.picasso) on the application context. */
object PicassoFactory {
    fun create(): Picasso = Picasso.Builder(TheApp.applicationContext()).build()
}

package com.welderia.smartcenter.presentation.fragments

import android.view.View

/**
 * Forwards every click to the fragment's shared listener as "BUTTON_UP".
 */
object UpClickListener : View.OnClickListener {
	override fun onClick(v: View?) {
		ScreenSlidePageAdvancedFragment1.listener.invoke("BUTTON_UP")
		return
	}
}

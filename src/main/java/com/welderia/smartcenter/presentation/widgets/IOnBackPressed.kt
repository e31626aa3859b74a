package com.welderia.smartcenter.presentation.widgets

/** A fragment that handles the back key before its activity does. */
interface IOnBackPressed {
    fun onBackPressed()
}

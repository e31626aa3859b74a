package com.welderia.smartcenter.presentation.fragments

import androidx.annotation.StringRes

/**
 * One row of the Profile settings list; header is the row's title and tells the rows apart.
 */
class SettingsListItem(@StringRes val header: Int)

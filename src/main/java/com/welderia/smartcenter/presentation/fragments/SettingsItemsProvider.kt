/*
 * Supplies the fixed settings entries through a shared callable singleton, which FragmentProfile
 * hands to SettingsListAdapter.
 */
package com.welderia.smartcenter.presentation.fragments

import com.welderia.smartcenter.R

/**
 * returns list of items to populate as settings items list
 */
internal class SettingsItemsProvider private constructor() : () -> List<SettingsListItem> {
    /**
     * Builds a new list on each call, always with the same five headers in the same order.
     */
    override fun invoke(): List<SettingsListItem> {
        return listOf(
                SettingsListItem(R.string.my_tvs),
                SettingsListItem(R.string.channel_list),
                SettingsListItem(R.string.reminders_recordings),
                SettingsListItem(R.string.notifications),
                SettingsListItem(R.string.about)
        )
    }

    companion object {
        val instance = SettingsItemsProvider()
    }

}

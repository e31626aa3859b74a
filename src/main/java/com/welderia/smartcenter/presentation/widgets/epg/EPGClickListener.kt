package com.welderia.smartcenter.presentation.widgets.epg

import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram

/** Taps on the EPG view: a channel, a programme, or the "Now" button. */
interface EPGClickListener {
    fun onChannelClicked(channelPosition: Int, epgChannel: DBCH)
    fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: DBProgram)
    fun onResetButtonClicked()
}

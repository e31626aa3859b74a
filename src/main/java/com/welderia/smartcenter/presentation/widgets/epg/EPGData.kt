package com.welderia.smartcenter.presentation.widgets.epg

import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram

/** What the EPG view shows: channels by row, each with its programmes by start time. */
interface EPGData {
    val channelCount: Int
    fun getChannel(position: Int): DBCH
    fun getEvents(channelPosition: Int): List<DBProgram>
}

/** The guide map, in its order, taken as it is at construction. */
class EPGDataImpl(guide: Map<DBCH, List<DBProgram>>) : EPGData {
    private val channels = guide.keys.toList()
    private val events = channels.map { guide[it].orEmpty() }

    override val channelCount: Int
        get() = channels.size

    override fun getChannel(position: Int): DBCH = channels[position]

    override fun getEvents(channelPosition: Int): List<DBProgram> = events[channelPosition]
}

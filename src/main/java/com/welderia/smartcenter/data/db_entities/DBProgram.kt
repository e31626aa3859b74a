package com.welderia.smartcenter.data.db_entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * One programme of the guide, as the EPG server sends it (the upper-case names are its fields).
 * ch_icon and channelName are copied from the channel so that cards can show it.
 * Serializable lets a programme travel as an Intent extra.
 */
@Entity
data class DBProgram(
        @PrimaryKey
        val gn_id: String,
        val TVCHANNEL_GN_ID: String,
        val TITLE: String,
        val TITLE_SUB: String,
        val URL_IMAGE: String,
        var ch_icon: String,
        val channelName: String,
        /** start and end, in ms since the epoch */
        val startMsUTC: Long,
        val endMsUTC: Long,
        val RANK: Int,
        val LISTING: String,
        val DATE_PRODUCTIONEND: String,
        /** category ids, "/"-separated */
        val IPGCATEGORY_L1_ID: String,
        val IPGCATEGORY_L2_ID: String
) : Serializable

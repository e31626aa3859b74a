package com.welderia.smartcenter.data.db_entities

import androidx.room.Entity

/**
 * A channel as the TV lists it. gn_id, logo, width and height are empty until the EPG server has
 * matched the channel (TVCHANNELDao.updatePatch), so the key is the TV and its channel number.
 */
@Entity(primaryKeys = ["mac_address", "serviceRSN"])
data class CHFROMTV(
        val gn_id: String,
        val mac_address: String,
        val logo: String,
        var serviceRSN: Int,
        val name: String?,
        val serviceHandle: Int,
        val onID: Int,
        val tsID: Int,
        val sID: Int,
        /** 2 = radio */
        val type: Int,
        val networkName: String?,
        val width: String,
        val height: String
)

package com.welderia.smartcenter.data.db_entities

import androidx.room.Entity
import java.io.Serializable

/**
 * The key is gn_id plus mac_address, so a channel can be stored once per device; with IGNORE
 * inserts the first copy stays. Serializable lets instances go into Intent or Bundle extras.
 */
@Entity(primaryKeys = ["gn_id", "mac_address"])
data class DBCH (

        /**
         * gn_id of the channel
         */
        val gn_id: String,
        /**
         * mac address of the device
         */
        val mac_address: String,
        /**
         * The logo Url of the Channel
         */
        val logo: String,

        /**
         * service RSN
         */
        var serviceRSN: Int = 0,
        /**
         * name of channel
         */
        val name: String? = null,
        /**
         *  service handle
         */
        val serviceHandle: Int = 0,
        /**
         *  onID
         */
        val onID: Int = 0,
        /**
         *  tsID
         */
        val tsID: Int = 0,
        /**
         *  sID
         */
        val sID: Int = 0,

        /**
         * type
         */

        val type: Int = 1,
        val networkName: String? = null,
        /**
         * width of logo image
         */
        val width:String,
        /**
         * height of logo image
         */
        val height:String,
        val v_id: String
): Serializable

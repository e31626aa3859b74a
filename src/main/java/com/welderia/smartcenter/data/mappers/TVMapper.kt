/*
 * Converts between stored TV rows and the communicator library's TV objects, so a known TV can be
 * rebuilt and a newly found one saved. The tv_type string picks the concrete class in both
 * directions. toTv returns null for an unknown type, while toDbTv stores any TV that is neither
 * MB97TV nor MB100TV as MB90.
 */
package com.welderia.smartcenter.data.mappers

import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.supertvcommunicator.MB100TV
import com.welderia.supertvcommunicator.MB90TV
import com.welderia.supertvcommunicator.MB97TV
import com.welderia.supertvcommunicator.TV

/** Between a stored TV row and the library's TV. */
class TVMapper {
    /** The TV to connect to, offline until TVEstablisher has reached it. */
    fun toTv(dbTV: DBTV): TV? {
        val tv = when (dbTV.tv_type) {
            MB90 -> MB90TV()
            MB97 -> MB97TV()
            // The flag is true only when the first character of dial_version is a digit above 1.
            // For example, "2.1" gives 2, so true, while "1.0", null or a non-digit gives 1, so
            // false.
            MB100 -> MB100TV((dbTV.dial_version?.take(1)?.toIntOrNull() ?: 1) > 1).also {
                it.dialVersion = dbTV.dial_version
            }
            else -> return null
        }
        // Only MB100 rows use the stored Wake-on-LAN MAC.
        if (tv is MB100TV) tv.activeMAC = dbTV.activeMAC
        tv.name = dbTV.friendlyName
        tv.macAddress = dbTV.mac_address
        tv.ipAddress = dbTV.ip_address
        tv.port = dbTV.port
        tv.modelName = dbTV.model_name
        tv.softwareVersionCode = dbTV.sw_version
        tv.alexaEnabled = dbTV.alexa_enabled
        // The list is copied as stored, including the "NULL" default.
        tv.channelList = dbTV.channel_list
        return tv
    }

    /** A row for a TV just found; its channel list comes once connected. */
    fun toDbTv(tv: TV): DBTV = DBTV(
            mac_address = tv.macAddress,
            friendlyName = tv.displayName,
            ip_address = tv.ipAddress,
            port = tv.port,
            activeMAC = (tv as? MB100TV)?.activeMAC?.takeIf { it.isNotEmpty() } ?: tv.macAddress,
            model_name = tv.modelName,
            tv_type = when (tv) {
                is MB97TV -> MB97
                is MB100TV -> MB100
                else -> MB90
            },
            dial_version = (tv as? MB100TV)?.dialVersion,
            sw_version = tv.softwareVersionCode,
            alexa_enabled = tv.alexaEnabled
    )

    /**
     * These strings are the values written to tv_type, so changing one leaves rows already stored
     * with it unmappable by toTv.
     */
    private companion object {
        const val MB90 = "MB90"
        const val MB97 = "MB97"
        const val MB100 = "MB100"
    }
}

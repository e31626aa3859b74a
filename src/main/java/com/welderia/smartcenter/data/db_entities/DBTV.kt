package com.welderia.smartcenter.data.db_entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A TV the app has connected to, enough to reconnect to it (TVMapper.toTv). isActive marks the
 * one connected last.
 */
@Entity
data class DBTV(
        @PrimaryKey
        val mac_address: String,
        val friendlyName: String,
        val ip_address: String,
        /** the TV's command port */
        val port: Int,
        /** the MAC that Wake-on-LAN wakes */
        val activeMAC: String,
        val model_name: String?,
        /** MB90, MB97 or MB100: which kind of TV to rebuild */
        val tv_type: String,
        /** DIAL version of an MB100 */
        val dial_version: String?,
        val sw_version: Int,
        val alexa_enabled: Boolean,
        /** the TV's last channel list ("NULL" until it sent one) */
        val channel_list: String = "NULL",
        val isActive: Boolean = false
)

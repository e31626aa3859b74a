package com.welderia.smartcenter.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welderia.smartcenter.data.db_entities.CHFROMTV

/**
 * Data object to manage with {@link CHFROMTV}
 */
@Dao
interface TVCHANNELDao {
    /**
     * get all channels of a device
     */
    @Query("SELECT * from CHFROMTV WHERE mac_address = :mac")
    fun getAll(mac: String): List<CHFROMTV>?
    /**
     * get logo of specific channel using {@param id}
     */
    @Query("SELECT logo from CHFROMTV WHERE gn_id = :id")
    fun getLogo(id: String):String

    /**
     * get specific channel using {@param handle}
     */
    @Query("SELECT * from CHFROMTV WHERE serviceHandle = :handle")
    fun get(handle:Int): CHFROMTV?
    /**
     * add new channel
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(ch: CHFROMTV)
    /**
     * delete channel using {@param ch}
     */
    @Delete
    fun delete(ch: CHFROMTV)

    /**
     * delete all channels of a device using {@param mac}
     * @param mac mac address
     */
    @Query("DELETE from CHFROMTV WHERE mac_address = :mac")
    fun deleteAll(mac: String)

    /**
     * To select a channel by gn_id and mac_address
     */
    @Query("SELECT * from CHFROMTV WHERE mac_address = :mac and gn_id = :gnId")
    fun getOneChannel(mac:String, gnId: String): CHFROMTV?


    /**
     * @param gnID gn_id of channel
     * @param logo url of image
     * Update gn_id, logo and logo size of the channel with the given serviceRSN
     */
    @Query("UPDATE CHFROMTV SET gn_id = :gnID, logo = :logo, width = :width, height = :height WHERE mac_address = :mac and serviceRSN = :rsn")
    fun updatePatch(mac:String,rsn:Int,gnID:String,logo:String,width:String,height:String)

    /**
     * Get serviceRSN of a stored channel
     */
    @Query("SELECT serviceRSN from CHFROMTV WHERE serviceRSN = :value")
    fun getServiceRSN(value:Int):Int
    /**
     * Update serviceRSN of a stored channel
     */
    @Query("UPDATE CHFROMTV SET  serviceRSN = :newValue WHERE serviceRSN = :servicersn")
    fun updateServiceRSN(servicersn:Int,newValue:Int)

}

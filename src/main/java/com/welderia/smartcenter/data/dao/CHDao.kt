package com.welderia.smartcenter.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welderia.smartcenter.data.db_entities.DBCH

/**
 * Data object to manage with {@link DBCH}
 */
@Dao
interface CHDao {
    /**
     * get all channels of a device, ordered by serviceRSN
     */
    @Query("SELECT * from DBCH WHERE mac_address = :mac ORDER BY serviceRSN ASC")
    fun getAll(mac: String): List<DBCH>?

    /**
     * Get specific channel
     */
    @Query("SELECT * from DBCH WHERE gn_id = :gnId")
    fun getSpecificDBCH(gnId: String): DBCH?
    /**
     * Get logo of specific channel
     */
    @Query("SELECT logo from DBCH WHERE gn_id = :id")
    fun getLogo(id: String): String
    /**
     * count the channels stored for a device
     */
    @Query("SELECT COUNT(mac_address) from DBCH WHERE mac_address = :mac")
    fun count(mac: String): Int?

    /**
     * add new channel
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(ch: DBCH)

    /**
     * Inserts the whole list. A row whose gn_id and mac_address pair is already stored is skipped
     * and the stored values stay; the other rows are still added.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(chList: List<DBCH>)

    /**
     * delete channel
     */
    @Delete
    fun delete(ch: DBCH)

    /**
     * delete all channels of a device
     */
    @Query("DELETE from DBCH WHERE mac_address = :mac")
    fun deleteAll(mac: String)

    /**
     * Get serviceRSN of a stored channel
     */
    @Query("SELECT serviceRSN from DBCH WHERE serviceRSN = :value")
    fun getServiceRSN(value: Int): Int

    /**
     * @param servicersn: serviceRSN of tv channel
     * update serviceRSN of a stored channel
     */
    @Query("UPDATE DBCH SET  serviceRSN = :newValue WHERE serviceRSN = :servicersn")
    fun updateServiceRSN(servicersn: Int, newValue: Int)
}

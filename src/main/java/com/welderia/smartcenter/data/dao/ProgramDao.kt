package com.welderia.smartcenter.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram

/**
 * Data object to manage with {@link DBProgram}
 */

@Dao
interface ProgramDao {
    /**
     * get all program guide entries of a channel, ordered by start time
     */
    @Query("SELECT * from DBProgram WHERE TVCHANNEL_GN_ID = :chId ORDER BY startMsUTC ASC")
    fun getAll(chId: String): List<DBProgram>?

    /**
     * get all program guide of each channel
     */
    @Transaction
    fun getAll(chs: List<DBCH>): Map<DBCH, List<DBProgram>> {
        val result = mutableMapOf<DBCH, List<DBProgram>>()
        // One query per channel, all inside the same transaction, so every read sees the same
        // database state.
        for (ch in chs) {
            val eachValue = getAll(ch.gn_id)
            // Channels whose lookup returns null get no entry in the map.
            if (eachValue != null) {
                // programs without an icon take the channel logo
                for (f in eachValue) {
                    if (f.ch_icon.isEmpty()) {
                        // Only the loaded objects change; nothing here writes the new icon back.
                        f.ch_icon = ch.logo
                    }
                }
                // A channel repeated in chs (equal as a data class) keeps only its last list; the
                // replaced value is unused.
                result.put(ch, eachValue)
            }
        }
        return result
    }

    /**
     * add program guide
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(prog: DBProgram)

    /**
     * add program guide
     */

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(prog_list: List<DBProgram>)

    /**
     * To select specific program guide
     */
    @Query("SELECT * from DBProgram WHERE GN_ID = :gnId")
    fun getWithID(gnId: String): List<DBProgram>?

    /**
     * delete program guide
     */
    @Query("DELETE from DBProgram WHERE TVCHANNEL_GN_ID = :chId")
    fun deleteAll(chId: String)

    /**
     * Removes the row matching the primary key of prog.
     */
    @Delete
    fun delete(prog: DBProgram)


}

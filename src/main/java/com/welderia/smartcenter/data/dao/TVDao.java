package com.welderia.smartcenter.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.welderia.smartcenter.data.db_entities.DBTV;

import java.util.List;

/** The stored TVs ({@link DBTV}). */
@Dao
public interface TVDao {
    @Query("SELECT * FROM DBTV")
    List<DBTV> getAll();

    /** The same as getAll, by the name data.AppDatabase's callers use. */
    @Query("SELECT * FROM DBTV")
    List<DBTV> getAllTVs();

    @Query("SELECT * FROM DBTV WHERE mac_address = :mac")
    DBTV getTV(String mac);

    /** Adds a TV, or replaces the stored row with the same MAC. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DBTV tv);

    @Delete
    void delete(DBTV tv);

    @Query("UPDATE DBTV SET channel_list = :channelList WHERE mac_address = :mac")
    void updateChannelList(String mac, String channelList);

    /** Marks the TV with this MAC as the active one and every other TV as not active. */
    @Query("UPDATE DBTV SET isActive = (mac_address = :mac)")
    void setActive(String mac);
}

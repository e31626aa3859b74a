package com.welderia.smartcenter.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import com.welderia.smartcenter.data.db_entities.DBFirebaseNotification

/**
 * Data object to manage with {@link DBFirebaseNotification}
 */
@Dao
interface NotificationDao {
    /**
     * get all stored notifications, newest first
     */
    @Query("SELECT * from DBFirebaseNotification ORDER BY id DESC")
    fun getAll(): List<DBFirebaseNotification>?

    /**
     * delete one notification
     */
    @Delete
    fun delete(notification: DBFirebaseNotification)
}

package com.welderia.smartcenter.data.db_entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A stored push notification, as the notification inbox lists it. */
@Entity
public class DBFirebaseNotification {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String desc;
    public String day;
    public String month;
    public String time;
    /** Shows the row's icon when true. */
    public boolean state;
}

/*
 * Holds the app's one Room database, kept in the file "tv_database" and built on first request.
 * getInstance uses double-checked locking on the class with a volatile field, so callers arriving
 * together on first use share one instance. Every DAO the app uses is reached through that
 * instance.
 */
package com.welderia.smartcenter.data.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.welderia.smartcenter.data.dao.CHDao;
import com.welderia.smartcenter.data.dao.NotificationDao;
import com.welderia.smartcenter.data.dao.ProgramDao;
import com.welderia.smartcenter.data.dao.TVCHANNELDao;
import com.welderia.smartcenter.data.dao.TVDao;
import com.welderia.smartcenter.data.db_entities.CHFROMTV;
import com.welderia.smartcenter.data.db_entities.DBCH;
import com.welderia.smartcenter.data.db_entities.DBFirebaseNotification;
import com.welderia.smartcenter.data.db_entities.DBProgram;
import com.welderia.smartcenter.data.db_entities.DBTV;

/** The app's one Room database: stored TVs, their channels, the guide's programmes and notifications. */
@Database(entities = {DBTV.class, DBCH.class, CHFROMTV.class, DBProgram.class, DBFirebaseNotification.class},
        version = 1, exportSchema = false)
public abstract class TVDataBase extends RoomDatabase {
    // The field is volatile so that a thread seeing it non-null also sees a fully built database.
    private static volatile TVDataBase instance;

    public abstract TVDao tvDao();

    public abstract CHDao chDao();

    public abstract TVCHANNELDao tvChannelDao();

    public abstract ProgramDao programDao();

    public abstract NotificationDao notificationDao();

    public static TVDataBase getInstance(Context context) {
        if (instance == null) {
            synchronized (TVDataBase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to an activity.
                    // allowMainThreadQueries lets DAO calls run on the UI thread, which Room
                    // otherwise refuses. After the first build, the context passed to later calls
                    // is ignored.
                    instance = Room.databaseBuilder(context.getApplicationContext(), TVDataBase.class, "tv_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}

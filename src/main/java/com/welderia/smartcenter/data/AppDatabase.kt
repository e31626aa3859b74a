package com.welderia.smartcenter.data

import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.database.TVDataBase

/** Another name for the app's one database, TVDataBase. */
object AppDatabase {
    fun getDBInstance(): TVDataBase = TVDataBase.getInstance(TheApp.applicationContext())
}

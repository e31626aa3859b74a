package com.welderia.smartcenter.data.repos

import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.database.TVDataBase

/** Gives the repositories the app's one database (used as lazy(DatabaseProvider)). */
object DatabaseProvider : () -> TVDataBase? {
    override fun invoke(): TVDataBase? = TVDataBase.getInstance(TheApp.applicationContext())
}

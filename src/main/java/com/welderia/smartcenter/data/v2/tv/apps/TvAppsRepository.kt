package com.welderia.smartcenter.data.v2.tv.apps

import androidx.lifecycle.LiveData
import com.welderia.smartcenter.domain.entities.Application

/**
 * The TV's app list: every app, and the first ones as the most used.
 */
interface TvAppsRepository {
    fun getAllAppObservable(): LiveData<List<Application>>

    fun getMostUsedAppObservable(): LiveData<List<Application>>

    /**
     * Loads the list from url (JSON), or from the portal by the TV's MAC when url is null,
     * "NULL" or "xml". Returns false when nothing was loaded.
     */
    suspend fun loadApplications(url: String?): Boolean
}

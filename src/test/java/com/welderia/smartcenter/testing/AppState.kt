package com.welderia.smartcenter.testing

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.repos.AiringRepo
import com.welderia.smartcenter.data.repos.AppRepo
import com.welderia.smartcenter.data.repos.DatabaseProvider
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new application, but the app's singletons live on in the JVM:
 * call reset() in @Before so a test starts from a fresh install.
 */
object AppState {
    fun reset() {
        TVEstablisher.cancelConnection()
        VSSuperTVCommunicator.getInstance().doCleanup()
        val field = TVDataBase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TVDataBase?)?.close()
        field.set(null, null)
        // AiringRepo keeps the database it opened first; each test's application has its own
        val lazy = AiringRepo::class.java.getDeclaredField("databaseLazy").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, DatabaseProvider)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        // a post whose task the last test's main looper dropped would keep a LiveData from posting again
        // (cleared only while no post is queued, else the queued one would deliver the marker)
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        val lock = LiveData::class.java.getDeclaredField("mDataLock").apply { isAccessible = true }
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        listOf(TVEstablisher.tvConnectionStatus, TVEstablisher.specialPortalAppsStr, AiringRepo.guide,
            AiringRepo.primetimeEvents, AiringRepo.recommendedEvents, AppRepo.allApps, AppRepo.mostlyUsedApps)
            .forEach { live ->
                synchronized(lock.get(live)) { if (shadowOf(Looper.getMainLooper()).isIdle) pending.set(live, notSet) }
                // the last tests' screens are never destroyed: their observers would get this test's values
                @Suppress("UNCHECKED_CAST") (observers.get(live) as Iterable<Map.Entry<Observer<Any?>, Any>>)
                    .map { it.key }.forEach { (live as LiveData<Any?>).removeObserver(it) }
            }
        StandIns.tv.clearCommands()
    }
}

package com.welderia.smartcenter.testing

import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

/**
 * Robolectric gives each test a new application, but the app's singletons live on in the JVM:
 * call reset() in @Before so a test starts from a fresh install.
 */
object AppState {
    fun reset() {
        VSSuperTVCommunicator.getInstance().doCleanup()
        val field = TVDataBase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TVDataBase?)?.close()
        field.set(null, null)
        StandIns.tv.clearCommands()
    }
}

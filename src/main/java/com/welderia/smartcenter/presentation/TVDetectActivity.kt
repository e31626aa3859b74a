/*
 * Hosts a navigation graph in this activity's container and sends the back button through the
 * current destination. onCreate installs a NavHostFragment as the primary navigation fragment, and
 * onBackPressed depends on that to find the destination. When the destination implements
 * IOnBackPressed, it handles the press first. The activity then clears the communicator's current
 * TV, starts reconnecting to the first stored TV in a coroutine, and finishes.
 */
package com.welderia.smartcenter.presentation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TVDetectActivity : AppCompatActivity() {
    override fun onBackPressed() {
        // The visible destination is the primary navigation fragment of the host's child manager,
        // which exists only after onCreate has committed the host as primary.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.add_fragment_container)?.childFragmentManager?.primaryNavigationFragment as Fragment
        if (navHostFragment is IOnBackPressed) {
            navHostFragment.onBackPressed()
            // The default back handling runs only when the destination's handler has not already
            // finished the activity.
            if(!isFinishing) {
                VSSuperTVCommunicator.getInstance().tv = null
                GlobalScope.launch {
                    val tvs = TVDataBase.getInstance(this@TVDetectActivity).tvDao().all
                    // This checks again that no TV was set after the clear above, so an existing
                    // connection is not replaced.
                    if(tvs.isNotEmpty() && VSSuperTVCommunicator.getInstance().tv == null) {
                        // The first stored row is read again by its MAC address before the
                        // connection starts.
                        val dbTV = TVDataBase.getInstance(this@TVDetectActivity).tvDao().getTV(tvs[0].mac_address)
                        if(dbTV != null)
                            TVEstablisher.start(dbTV)
                    }
                }
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val navHostFragment = NavHostFragment.create(R.navigation.add_nav_graph)
        // Setting the host as primary is what lets onBackPressed reach the current destination.
        supportFragmentManager.beginTransaction().replace(R.id.add_fragment_container, navHostFragment).setPrimaryNavigationFragment(navHostFragment).commit()
    }
}

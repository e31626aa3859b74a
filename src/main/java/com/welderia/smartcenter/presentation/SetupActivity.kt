/*
 * Hosts the setup flow. onCreate creates a NavHostFragment from setup_nav_graph, puts it in the
 * container and makes it the primary navigation fragment, so it receives back presses.
 */
package com.welderia.smartcenter.presentation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.welderia.smartcenter.R
import com.welderia.supertvcommunicator.TV

class SetupActivity : AppCompatActivity() {
    /**
     * Public and never assigned in this class, so it stays null unless other code sets it.
     */
    var selectedTV: TV? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        val navHostFragment = NavHostFragment.create(R.navigation.setup_nav_graph)

        supportFragmentManager.beginTransaction()
                .replace(R.id.setup_fragment_container, navHostFragment)
                .setPrimaryNavigationFragment(navHostFragment)
                .commit()
    }
}

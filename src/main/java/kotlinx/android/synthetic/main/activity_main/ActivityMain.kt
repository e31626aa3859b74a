// Hand-written stand-in for the Kotlin Android Extensions synthetic property of activity_main, so
// that MainActivity's `import kotlinx.android.synthetic.main.activity_main.*` compiles.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welderia.smartcenter.R

val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)

/*
 * Shows the Follow-me TV layout and nothing else. Its back button finishes the activity, returning
 * to the screen that opened it.
 */
package com.welderia.smartcenter.presentation

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.welderia.smartcenter.R

/**
 * The Follow-me TV screen opened from the share hub.
 */
class FollowmeTVActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_followme_tv)
        findViewById<Button>(R.id.followme_back).setOnClickListener { finish() }
    }
}

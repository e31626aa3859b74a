/*
 * Lists a channel's programmes with date, start time and title, and opens a programme's page on
 * tap. The channel extra supplies only the heading. The rows come from whatever list
 * AiringRepo.temp_programList_hack holds when the screen is created.
 */
package com.welderia.smartcenter.presentation

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.eyeq_api.EyeqTimeUtil
import com.welderia.smartcenter.data.repos.AiringRepo

/**
 * One channel's programmes: the channel comes as the "channel_activity_programs" extra, its
 * programmes through AiringRepo.temp_programList_hack. A tap opens the programme's page.
 */
class ChannelActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        val channel = intent.getSerializableExtra("channel_activity_programs") as? DBCH
        // A missing extra, or one that isn't a DBCH, closes the screen at once.
        if (channel == null) {
            finish()
            return
        }
        // orEmpty turns a null list into an empty screen rather than a crash.
        val programs = AiringRepo.temp_programList_hack.orEmpty()
        findViewById<TextView>(R.id.channel_name).text = channel.name
        val list = findViewById<ListView>(R.id.channel_programs)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, programs.map {
            val time = EyeqTimeUtil(it)
            "${time.startDate}  ${time.startTime}   ${it.TITLE}"
        })
        // position indexes programs directly, because the labels were built from that list in the
        // same order.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, ProgramActivity::class.java).putExtra("program_activity_programs", programs[position]))
        }
    }
}

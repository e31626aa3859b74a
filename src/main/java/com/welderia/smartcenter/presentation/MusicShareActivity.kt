/*
 * Lists the phone's audio files and hands them to MusicShareHelper for playback on a renderer.
 * onCreate reads MediaStore into VSMediaItems whose URLs point at this phone's Wi-Fi address, then
 * starts MediaServerServiceImpl with the files' paths, and onDestroy stops that service. Row and
 * button listeners call back into play. play shows the playing title or, when no renderer is
 * selected, shows a toast and starts a fresh discovery.
 */
package com.welderia.smartcenter.presentation

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welderia.entity.VSMediaItem
import com.welderia.http.AndroidLocalInetAddressResolver
import com.welderia.http.MediaServerServiceImpl
import com.welderia.http.Util
import com.welderia.smartcenter.R
import com.welderia.smartcenter.domain.entities.AudioPlaybackCommand
import com.welderia.smartcenter.presentation.adapters.SongSelectClickListener
import com.welderia.smartcenter.presentation.adapters.SongStartClickListener
import java.io.File
import java.net.URLEncoder
import org.jupnp.model.ModelUtil

/**
 * The phone's music, played on the TV's renderer: a song's row plays the list from that song on,
 * its "Only this" button plays just that song. The songs are served by the app's media server.
 */
class MusicShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_share)
        // Songs are read on the main thread, before the media server is started with their paths.
        val songs = loadSongs()
        findViewById<TextView>(R.id.music_empty).visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
        val list = findViewById<RecyclerView>(R.id.music_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = SongAdapter(songs)
        // Stopping clears the helper's queue as well as the renderer, and blanks the now-playing
        // label.
        findViewById<Button>(R.id.music_stop).setOnClickListener {
            MusicShareHelper.stop()
            findViewById<TextView>(R.id.music_now_playing).text = ""
        }
        startService(Intent(this, MediaServerServiceImpl::class.java)
                .putExtra("serveList", songs.map { it.localPath }.toTypedArray()))
    }

    override fun onDestroy() {
        super.onDestroy()
        stopService(Intent(this, MediaServerServiceImpl::class.java))
    }

    /** The audio files MediaStore knows, each with its URL on the media server. */
    private fun loadSongs(): List<VSMediaItem> {
        // This is the phone's address on Wi-Fi, which the renderer uses to fetch songs.
        val address = AndroidLocalInetAddressResolver(applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .localInetAddress.hostAddress
        val base = "http://$address:${Util.getFreePortNumber()}/"
        val songs = ArrayList<VSMediaItem>()
        val columns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.MIME_TYPE)
        // Results are sorted by title. Cursor columns are read by index in the order of columns:
        // id 0, title 1, path 2, duration 3, MIME type 4.
        contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Audio.Media.TITLE)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a file path are skipped, since no URL can be built for them.
                val path = cursor.getString(2) ?: continue
                songs.add(VSMediaItem().apply {
                    id = cursor.getInt(0)
                    title = cursor.getString(1) ?: File(path).name
                    localPath = path
                    duration = cursor.getString(3)
                    mimeType = cursor.getString(4) ?: "audio/mpeg"
                    mediatype = "audio"
                    // Only the file name is encoded, so "My Song.mp3" becomes base +
                    // "My+Song.mp3".
                    uri = base + URLEncoder.encode(File(path).name, "UTF-8")
                })
            }
        }
        return songs
    }

    /**
     * The unchecked cast holds for the lists built in this class: songs, or a one-item list of a
     * song.
     */
    private fun play(items: List<Any>, position: Int) {
        @Suppress("UNCHECKED_CAST")
        if (MusicShareHelper.play(items as List<VSMediaItem>, position)) {
            findViewById<TextView>(R.id.music_now_playing).text = items[position].title
        } else {
            Toast.makeText(this, R.string.music_no_renderer, Toast.LENGTH_SHORT).show()
            // A new discovery may select a renderer, so tapping again can then succeed.
            MusicShareHelper.refresh()
        }
    }

    private inner class SongAdapter(private val songs: List<VSMediaItem>) : RecyclerView.Adapter<SongAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.song_title)
            val duration: TextView = view.findViewById(R.id.song_duration)
            val only: Button = view.findViewById(R.id.song_play_only)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_music_song, parent, false))

        override fun getItemCount() = songs.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val song = songs[position]
            holder.title.text = song.title
            // Duration arrives as text in milliseconds. For example, 215000 becomes 215 seconds
            // before ModelUtil.toTimeString, and null or non-numeric text shows nothing.
            holder.duration.text = song.duration?.toLongOrNull()?.let { ModelUtil.toTimeString(it / 1000) } ?: ""
            // onStart expects an AudioPlaybackCommand.Start and plays its items from its position.
            // onSelect plays the given item alone.
            val onStart = { command: Any -> (command as AudioPlaybackCommand.Start).let { play(it.items, it.position) } }
            val onSelect = { item: Any -> play(listOf(item), 0) }
            holder.itemView.setOnClickListener(SongStartClickListener(songs, position, this@MusicShareActivity, onStart, onSelect))
            holder.only.setOnClickListener(SongSelectClickListener(songs, position, this@MusicShareActivity, onStart, onSelect))
        }
    }
}

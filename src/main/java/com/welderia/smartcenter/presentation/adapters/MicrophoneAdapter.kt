/*
 * Shows each string of a command list as a button in a RecyclerView row. onCreateViewHolder
 * inflates item_microphone, and CommandHolder looks up the text_speech button once.
 * onBindViewHolder then sets that button's text and click handler, so a tap reports the tapped
 * view and the row position to the OnCommandListener.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R

class MicrophoneAdapter(remoteCommand: ArrayList<String>,onCommandListener: OnCommandListener): RecyclerView.Adapter<MicrophoneAdapter.CommandHolder>() {

   /**
    * Holds the caller's own list, not a copy, and getItemCount reads its size on every call.
    */
   private val commands = remoteCommand
   private val commandListener = onCommandListener

    override fun getItemCount(): Int {
        return commands.size
    }

    override fun onBindViewHolder(holder: CommandHolder, position: Int) {
        holder.textSpeech.text = commands[position]
        // The click reports the position captured when this row was bound.
        holder.textSpeech.setOnClickListener {
            commandListener.onCommandItemClicked(it,position)
           }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommandHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_microphone,parent,false)
        return CommandHolder(view)    }

    class CommandHolder constructor(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val textSpeech : Button

        init {
            textSpeech = view.findViewById(R.id.text_speech)
        }

        override fun onClick(v: View) {
        }
    }
}

/*
 * Shows a portrait page of direction, OK and menu buttons and turns each press into a command
 * string for one callback. newInstance stores that callback in a companion field shared by every
 * instance, so the latest call decides where all pages send their commands. The singleton click
 * listeners read the field at click time. onCreateView inflates the layout, wires the buttons it
 * finds and keeps the root for getGroup.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.welderia.smartcenter.R

class ScreenSlidePageAdvancedFragment1 : Fragment() {

	var viewGroup : ViewGroup? = null

	fun getGroup() : ViewGroup?{
		return viewGroup
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The orientation request is skipped if the fragment has no activity at this point.
		activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {

		val viewGroupTmp = inflater.inflate(R.layout.fragment_advanced_mode_frame_1, container, false) as ViewGroup

		// A button missing from the layout yields null and is left unwired, so its command is
		// never sent.
		viewGroupTmp.findViewById<ImageButton>(R.id.advanced_up_btn)?.let { it.setOnClickListener(UpClickListener) }
		viewGroupTmp.findViewById<ImageButton>(R.id.advanced_down_btn)?.let { it.setOnClickListener(DownClickListener) }
		viewGroupTmp.findViewById<ImageButton>(R.id.advanced_left_btn)?.let { it.setOnClickListener(LeftClickListener) }
		viewGroupTmp.findViewById<ImageButton>(R.id.advanced_right_btn)?.let { it.setOnClickListener(RightClickListener) }
		viewGroupTmp.findViewById<Button>(R.id.advanced_mode_ok_id)?.let { it.setOnClickListener(OkClickListener) }
		viewGroupTmp.findViewById<Button>(R.id.advanced_mode_00_1_Qmenu)?.let { it.setOnClickListener(QMenuClickListener) }
		viewGroupTmp.findViewById<Button>(R.id.advanced_mode_01_1_menu)?.let { it.setOnClickListener(MenuClickListener) }
		viewGroupTmp.findViewById<Button>(R.id.advanced_mode_02_1_back)?.let { it.setOnClickListener(BackClickListener) }
		viewGroupTmp.findViewById<Button>(R.id.advanced_mode_03_1_exit)?.let { it.setOnClickListener(ExitClickListener) }

		// Until onCreateView runs, getGroup returns null.
		viewGroup = viewGroupTmp
		return viewGroupTmp
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {

		/**
		 * Set only through newInstance; a click before that makes reading this field throw
		 * UninitializedPropertyAccessException.
		 */
		lateinit var listener : (String) -> Unit

		/**
		 * Factory method for this fragment class. Stores the listener that receives the
		 * button command names, shared by all instances.
		 */
		fun newInstance(listener : (String) -> Unit): ScreenSlidePageAdvancedFragment1 {
			this.listener = listener
			return ScreenSlidePageAdvancedFragment1()
		}
	}

}

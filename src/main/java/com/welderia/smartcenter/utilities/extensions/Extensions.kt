package com.welderia.smartcenter.utilities.extensions

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welderia.smartcenter.R
import com.welderia.smartcenter.State

fun View.show() {
    visibility = View.VISIBLE
}

/** Hidden but still taking its space. */
fun View.hide() {
    visibility = View.INVISIBLE
}

/** Hidden and taking no space. */
fun View.remove() {
    visibility = View.GONE
}

fun View.setVisible(visible: Boolean) = if (visible) show() else hide()

/** Shows the message dialog of the given state; IDLE has none. */
fun showDialog(fragmentManager: FragmentManager, state: State) {
    val message = when (state) {
        State.NO_CONNECTION -> R.string.state_no_connection
        State.ALEXA_NOT_ENABLED -> R.string.state_alexa_not_enabled
        State.TIMEOUT -> R.string.state_timeout
        State.DLNA_FORMAT_ERROR -> R.string.state_dlna_format_error
        State.DLNA_IMAGE_ERROR -> R.string.state_dlna_image_error
        State.DLNA_VIDEO_ERROR -> R.string.state_dlna_video_error
        State.IDLE -> return
    }
    StateDialogFragment().apply { arguments = Bundle().apply { putInt(ARG_MESSAGE, message) } }
        .show(fragmentManager, state.name)
}

private const val ARG_MESSAGE = "message"

/** A plain dialog with a state's message and an OK button. */
class StateDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getInt(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()
}

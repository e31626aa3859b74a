/*
 * Click listener that fades the clicked view to 0.4 alpha and 0.8 scale over 100 ms. It then
 * reports the holder's current position and program to the callback, and after another 100 ms it
 * restores full size and opacity.
 */
package com.welderia.smartcenter.presentation.adapters

import android.os.Handler
import android.view.View
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.presentation.adapters.CardRecyclerAdapter.CardRecyclerHolder

internal class CardClickAnimator(
        private val program: DBProgram,
        private val itemView: View,
        private val holder: CardRecyclerHolder,
        private val function: (Int, DBProgram) -> Unit,
        program1: DBProgram
) : View.OnClickListener {


    override fun onClick(v: View) {
        val animator = v.animate()
        animator.alpha(0.4f).scaleX(0.8f).scaleY(0.8f).setDuration(100).withEndAction {
            val position = holder.adapterPosition
            // The position is -1 once the holder is no longer bound, so the callback is skipped
            // then.
            if (position >= 0)
                function.invoke(position, program)
            // The no-argument Handler posts to the calling thread's looper, which here is the UI
            // thread running the end action.
            val handler = Handler()
            handler.postDelayed({
                animator.alpha(1f).scaleX(1f).scaleY(1f)
            }, 100)
        }
    }
}

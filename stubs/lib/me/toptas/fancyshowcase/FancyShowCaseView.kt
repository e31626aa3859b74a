// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase, not served by the
// registry): a dimmed overlay on the activity's window that frames one view and shows a custom
// layout over it, until hide(). Only what the app calls.
package me.toptas.fancyshowcase

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener

/**
 * Adds a dimmed overlay over the whole window on the activity's decor view, with an optional
 * custom layout, and removes it on hide(); the builder holds every setting.
 */
enum class FocusShape { ROUNDED_RECTANGLE }

@SuppressLint("ViewConstructor")
class FancyShowCaseView private constructor(private val activity: Activity, private val builder: Builder) :
    FrameLayout(activity) {

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = builder.borderColor
        strokeWidth = builder.borderSize * resources.displayMetrics.density
    }
    private val focusRect = RectF()
    private var onHidden: (() -> Unit)? = null

    init {
        setBackgroundColor(Color.argb(170, 0, 0, 0))
        setWillNotDraw(false)
        builder.layoutId?.let { id ->
            val custom = LayoutInflater.from(activity).inflate(id, this, false)
            addView(custom)
            builder.inflateListener?.onViewInflated(custom)
        }
    }

    fun show() = show(null)

    internal fun show(afterHide: (() -> Unit)?) {
        onHidden = afterHide
        (activity.window.decorView as ViewGroup).addView(
            this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
        builder.dismissListener?.onDismiss(null)
        onHidden?.invoke()
        onHidden = null
    }

    private fun updateFocusRect(): Boolean {
        val target = builder.focusView ?: return false
        val mine = IntArray(2).also { getLocationInWindow(it) }
        val its = IntArray(2).also { target.getLocationInWindow(it) }
        val left = (its[0] - mine[0]).toFloat()
        val top = (its[1] - mine[1]).toFloat()
        focusRect.set(left, top, left + target.width, top + target.height)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (updateFocusRect()) {
            val radius = 8 * resources.displayMetrics.density
            // Only a fixed rounded border is drawn over an evenly dimmed background, while the
            // library cuts the focused area out of its dim layer.
            canvas.drawRoundRect(focusRect, radius, radius, borderPaint)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Touches on the framed view go through to it when the builder allows that.
        if (builder.touchOnFocusedView && updateFocusRect() && focusRect.contains(event.x, event.y)) return false
        return super.dispatchTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (builder.closeOnTouch && event.action == MotionEvent.ACTION_UP) hide()
        return true
    }

    class Builder(private val activity: Activity) {
        internal var focusView: View? = null
        internal var borderColor = Color.WHITE
        internal var borderSize = 0
        internal var touchOnFocusedView = false
        internal var closeOnTouch = true
        internal var layoutId: Int? = null
        internal var inflateListener: OnViewInflateListener? = null
        internal var dismissListener: DismissListener? = null

        fun focusOn(view: View) = apply { focusView = view }
        @Suppress("UNUSED_PARAMETER")
        fun focusShape(shape: FocusShape) = this
        fun focusBorderColor(color: Int) = apply { borderColor = color }
        fun focusBorderSize(size: Int) = apply { borderSize = size }
        fun enableTouchOnFocusedView(enable: Boolean) = apply { touchOnFocusedView = enable }
        fun customView(layout: Int, listener: OnViewInflateListener?) = apply { layoutId = layout; inflateListener = listener }
        fun closeOnTouch(close: Boolean) = apply { closeOnTouch = close }
        fun dismissListener(listener: DismissListener?) = apply { dismissListener = listener }
        fun build() = FancyShowCaseView(activity, this)
    }
}

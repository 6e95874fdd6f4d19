/*
 * Picks the child whose state set matches getState() and draws it at this drawable's bounds. Alpha
 * and color filter are pushed to every child, and the color filter is also recorded on the shared
 * state. As Drawable.Callback it forwards each child's invalidate and scheduling requests to its
 * own callback, so a child's animation reaches the host view.
 */
package app.drawable.state

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A drawable over a StateListDrawableState: it draws the child for its current state and passes
 * its children's redraw requests on.
 */
class ThemedStateListDrawable(orig: StateListDrawableState?, res: Resources?) : Drawable(), Drawable.Callback {
    val state = StateListDrawableState(orig, this, res)

    /**
     * A negative index means no state set matched, and then nothing is drawn.
     */
    private fun current(): Drawable? = state.indexOfStateSet(getState()).takeIf { it >= 0 }?.let(state::getChild)

    override fun draw(canvas: Canvas) {
        // Bounds are copied on every draw, so the child fills the current bounds even after they
        // change.
        current()?.let { it.bounds = bounds; it.draw(canvas) }
    }

    override fun setAlpha(alpha: Int) {
        for (i in 0 until state.childCount) state.getChild(i)?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        state.colorFilter = colorFilter
        state.hasColorFilter = colorFilter != null
        for (i in 0 until state.childCount) state.getChild(i)?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getConstantState(): ConstantState = state

    override fun invalidateDrawable(who: Drawable) = invalidateSelf()

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)

    override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
}

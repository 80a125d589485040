/*
 * Supplies a view's outline by kind: an invisible full-size rectangle, an outline copied from a
 * ViewLayer, or an OutlinedView's clip outline when it has one.
 */
package view.outline

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

import platform.ViewLayer
import widget.OutlinedView

class ClipOutlineProvider(val kind: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        when (kind) {
            0 ->
                // Full-size rectangle with zero alpha
                with(outline) {
                    setRect(0, 0, view.width, view.height)
                    alpha = 0f
                }
            // The cast is unchecked, so kind 1 works only on ViewLayer views.
            1 -> outline.set((view as ViewLayer).g.b()!!)
            else -> (view as? OutlinedView)?.clipOutline?.let(outline::set)
        }
    }
}

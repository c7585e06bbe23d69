/*
 * Supplies a view outline shaped as a rounded rectangle with the given radius, optionally with one
 * square side. The rectangle comes from the view's measured size. For directions 1 to 4, one edge
 * extends twice the radius past the view, so that side's two corners fall outside the visible
 * area.
 */
package app.util

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

class EdgeOutlineProvider @JvmOverloads constructor(
    val radius: Float,
    val direction: Int = 0
) : ViewOutlineProvider() {
  override fun getOutline(view: View, outline: Outline) {
    val top = 0
    val left = 0
    val right = view.measuredWidth
    val bottom = view.measuredHeight

    // Directions 1-4 push one edge out of view (right, left, bottom, top) so its corners are not rounded
    val rect = when (direction) {
      // Example: radius 8.5 gives top = floor(-17.0) = -17. Floor here and ceil on the right and
      // bottom edges round outward, so the hidden corners stay fully off-view.
      4 -> Rect(
          left,
          Math.floor((0 - 2 * radius).toDouble()).toInt(),
          right,
          bottom
      )
      2 -> Rect(
          Math.floor((0 - 2 * radius).toDouble()).toInt(),
          top,
          right,
          bottom
      )
      3 -> Rect(
          left,
          top,
          right,
          Math.ceil((bottom + 2 * radius).toDouble()).toInt()
      )
      1 -> Rect(
          left,
          top,
          Math.ceil((right + 2 * radius).toDouble()).toInt(),
          bottom
      )
      else -> Rect(left, top, right, bottom)
    }
    outline.setRoundRect(rect, radius)
  }
}

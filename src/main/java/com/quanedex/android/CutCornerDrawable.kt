/*
 * Draws a panel whose top-left and bottom-right corners are bevelled, rebuilding the outline from
 * the current bounds on every draw. The fill, the left accent bar and the outline stroke are
 * painted in that order. Each is skipped when its colour's alpha is zero, and the bar and stroke
 * are also skipped when their width is zero. Alpha and colour-filter changes go to all three
 * paints at once.
 */
package com.quanedex.android

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * Panel with its top-left and bottom-right corners cut off, an optional stroke and an optional
 * accent bar along the left edge.
 */
class CutCornerDrawable(
    private val fill: Int,
    private val stroke: Int,
    private val strokeWidth: Float,
    private val cut: Float,        // corner bevel depth, px
    private val accentColor: Int = 0,
    private val accentWidth: Float = 0f,
) : Drawable() {

    /**
     * Reused across draws and reset each time, so no path is allocated per frame.
     */
    private val path = Path()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = fill }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = stroke; strokeWidth = this@CutCornerDrawable.strokeWidth
    }
    private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = accentColor }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Insets the outline by half the stroke width, so a stroke centred on the path stays
        // inside the bounds.
        val inset = strokeWidth / 2f
        val l = b.left + inset; val t = b.top + inset
        val r = b.right - inset; val bot = b.bottom - inset
        // Cap the bevel at half the shorter side.
        val c = cut.coerceAtMost(min(r - l, bot - t) / 2f)
        // With the cap above, a cut of 20 in a 100×30 area becomes c = 15.
        path.reset()
        // The outline runs from the end of the top-left bevel along the top, down the right side,
        // across the bottom-right bevel, along the bottom and up the left side. `close` then draws
        // the top-left diagonal.
        path.moveTo(l + c, t); path.lineTo(r, t); path.lineTo(r, bot - c)
        path.lineTo(r - c, bot); path.lineTo(l, bot); path.lineTo(l, t + c); path.close()
        // `ushr 24` takes the alpha byte, so a fully transparent fill is not drawn.
        if ((fill ushr 24) != 0) canvas.drawPath(path, fillPaint)
        // The bar starts 1.5·c below the top and is 2.2·c tall. For example, c = 10 spans t+15 to
        // t+37.
        if (accentWidth > 0f && (accentColor ushr 24) != 0) {
            // Accent bar on the left edge, below the cut corner.
            canvas.drawRect(l, t + c + c / 2f, l + accentWidth, t + c + c / 2f + c * 2.2f, accentPaint)
        }
        // The stroke is drawn last so it sits on top of the fill and the accent bar.
        if (strokeWidth > 0f && (stroke ushr 24) != 0) canvas.drawPath(path, strokePaint)
    }

    /**
     * This replaces the alpha that each paint took from its constructor colour.
     */
    override fun setAlpha(alpha: Int) { fillPaint.alpha = alpha; strokePaint.alpha = alpha; accentPaint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter; strokePaint.colorFilter = colorFilter; accentPaint.colorFilter = colorFilter
    }
    /**
     * The cut corners stay transparent, so the drawable is never reported as opaque.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

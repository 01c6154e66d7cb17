package com.quanedex.android

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quanedex.android.Cyber.dp
import com.quanedex.android.Cyber.dpf

/**
 * Builds the in-game UI in code from Cyber's colours, typefaces and dp helpers, drawn with
 * CutCornerDrawable.
 */
class CyberFactory(private val ctx: Context) {

    /** Cut-corner panel with a stroke and a cyan accent bar, the background of a settings card. */
    fun panelBackground() = CutCornerDrawable(Cyber.PANEL, Cyber.LINE, ctx.dpf(1f), ctx.dpf(14f),
        Cyber.CYAN, ctx.dpf(3f))

    /** Outlined button with its label in [color]; a selected one is also filled with it. */
    fun ghost(label: String, color: Int, selected: Boolean = false, onClick: () -> Unit) = TextView(ctx).apply {
        text = label
        setTextColor(if (selected) Cyber.TEXT else color)
        textSize = 12f
        typeface = Cyber.MONO_BOLD
        gravity = Gravity.CENTER
        isSelected = selected
        // A selected choice gets the label colour at 35 % alpha as its fill.
        background = CutCornerDrawable(if (selected) (color and 0x00FFFFFF) or 0x59000000 else 0,
            color, ctx.dpf(1.5f), ctx.dpf(7f))
        setPadding(ctx.dp(10), ctx.dp(8), ctx.dp(10), ctx.dp(8))
        setOnClickListener { onClick() }
    }

    /** Lays [views] out side by side in equal widths, at most [perLine] a line. */
    fun row(views: Array<View>, perLine: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        views.toList().chunked(perLine.coerceAtLeast(1)).forEach { line ->
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                for (v in line) addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(ctx.dp(3), ctx.dp(3), ctx.dp(3), ctx.dp(3)) })
                // Pads a short last line so its buttons keep the width of the others.
                repeat(perLine - line.size) {
                    addView(View(ctx), LinearLayout.LayoutParams(0, 0, 1f).apply { setMargins(ctx.dp(3), 0, ctx.dp(3), 0) })
                }
            })
        }
    }

    /** Section title. */
    fun header(label: String) = TextView(ctx).apply {
        text = label
        setTextColor(Cyber.YELLOW)
        textSize = 13f
        typeface = Cyber.SANS_COND
        letterSpacing = 0.06f
        setPadding(ctx.dp(4), ctx.dp(12), ctx.dp(4), ctx.dp(2))
    }

    /** Value, hint or status line. */
    fun note(label: String, color: Int = Cyber.MUTED) = TextView(ctx).apply {
        text = label
        setTextColor(color)
        textSize = 11f
        typeface = Cyber.MONO
        setPadding(ctx.dp(4), ctx.dp(2), ctx.dp(4), ctx.dp(2))
    }
}

package com.quanedex.android

import android.content.Context
import android.graphics.Typeface

// UI colours, typefaces and dp helpers.
object Cyber {
    /**
     * The ARGB literals exceed Int range, and toInt keeps the low 32 bits. With alpha 0xFF the
     * result is negative, e.g. BLACK is -16777216.
     */
    const val BLACK    = 0xFF000000.toInt()
    const val PANEL    = 0xFF10121A.toInt()
    const val PANEL_HI = 0xFF171A25.toInt()
    const val LINE     = 0xFF262B38.toInt()
    const val RED      = 0xFFFF003C.toInt()
    const val CYAN     = 0xFF02D7F2.toInt()
    const val YELLOW   = 0xFFFCEE0A.toInt()
    const val GREEN    = 0xFF3DFFA2.toInt()
    const val TEXT     = 0xFFE8E8EC.toInt()
    const val MUTED    = 0xFF7C8495.toInt()
    const val DIM      = 0xFF4A5060.toInt()
    const val BG       = 0xFF07080C.toInt()

    val MONO         = Typeface.create("monospace", Typeface.NORMAL)
    val MONO_BOLD    = Typeface.create("monospace", Typeface.BOLD)
    val SANS_MED     = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val SANS_COND    = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /** dp → px using current display density */
    fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * dp truncates toward zero: 3 dp at density 2.625 gives 7 px, while dpf keeps 7.875.
     */
    fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density
}

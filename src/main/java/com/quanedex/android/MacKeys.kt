package com.quanedex.android

// macOS virtual key codes.
object MacKeys {
    // Letters
    const val A = 0x00; const val S = 0x01; const val D = 0x02; const val F = 0x03
    /**
     * The codes are not in alphabetical order, e.g. X is 0x07 and C is 0x08. Values must match
     * macOS exactly.
     */
    const val X = 0x07
    const val C = 0x08; const val V = 0x09; const val Q = 0x0C
    const val W = 0x0D; const val R = 0x0F
    const val T = 0x11
    const val I = 0x22; const val M = 0x2E
    // Special
    const val ESCAPE = 0x35; const val SHIFT = 0x38
    const val TAB = 0x30; const val SPACE = 0x31
}

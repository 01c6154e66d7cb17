package com.quanedex.android

import java.io.File

/**
 * Pairs a zone type with the file it was read from.
 */
private class ThermalZone(val type: String, val file: File, val c: Double)

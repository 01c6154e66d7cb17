package com.quanedex.android

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.Properties

/**
 * User placements for the on-screen controls, persisted in one properties file.
 *
 * Coordinates are fractions (0..1) of the live area, plus a uniform scale factor.
 * Keys are "<scheme>.<id>", so each scheme keeps its own arrangement.
 */
class ControlLayout private constructor(private val entries: HashMap<String, Placement>) {

    /** Where one control sits. */
    data class Placement(val x: Float, val y: Float, val scale: Float)

    operator fun get(scheme: String, id: String) = entries["$scheme.$id"]

    operator fun set(scheme: String, id: String, p: Placement) {
        // Clamp on write with the same ranges load() uses, so a placement is always in range
        // whether it was set this session or read back from disk.
        entries["$scheme.$id"] = Placement(
            p.x.coerceIn(0f, 1f), p.y.coerceIn(0f, 1f), p.scale.coerceIn(MIN_SCALE, MAX_SCALE))
    }

    fun remove(scheme: String, id: String) { entries.remove("$scheme.$id") }

    fun resetScheme(scheme: String) {
        // The prefix includes the dot, so resetting "pad" leaves keys of a scheme named like
        // "pad2" alone.
        entries.keys.removeAll { it.startsWith("$scheme.") }
    }

    fun hasChanges(scheme: String) = entries.keys.any { it.startsWith("$scheme.") }

    /** Write to disk. Best-effort; a failed save just means the arrangement reverts next launch. */
    fun save(ctx: Context) {
        val p = Properties()
        // Locale.US keeps the decimal point a dot. A comma-decimal locale would write "0,5000",
        // which load() would split into extra parts and drop.
        for ((k, v) in entries) p.setProperty(k, "%.4f,%.4f,%.3f".format(Locale.US, v.x, v.y, v.scale))
        val f = file(ctx)
        val tmp = File(f.parentFile, f.name + ".tmp")
        try {
            FileOutputStream(tmp).use { p.store(it, "QuaneDex-Android on-screen control layout") }
            // Write to a temp file first, then swap it in.
            if (!tmp.renameTo(f)) {
                // If renaming over the existing file fails, delete it and retry. An interruption
                // between these two steps leaves no file, and the layout reverts to defaults.
                f.delete()
                tmp.renameTo(f)
            }
        } catch (_: Exception) {
            tmp.delete()
        }
    }

    companion object {
        const val MIN_SCALE = 0.4f
        const val MAX_SCALE = 2.5f

        /** Scheme ids. */
        const val SCHEME_PAD = "pad"
        const val SCHEME_TOUCH = "touch"

        private fun file(ctx: Context) = File(ctx.filesDir, "controls_layout.properties")

        fun load(ctx: Context): ControlLayout {
            val map = HashMap<String, Placement>()
            val f = file(ctx)
            if (f.exists()) {
                val p = Properties()
                try {
                    FileInputStream(f).use { p.load(it) }
                } catch (_: Exception) { /* unreadable file: keep whatever was read */ }
                for (k in p.stringPropertyNames()) {
                    // Unparsable parts are dropped, so a bad value yields fewer than three numbers
                    // and is skipped by the size check.
                    val parts = p.getProperty(k).split(',').mapNotNull { it.trim().toFloatOrNull() }
                    // toFloatOrNull accepts "NaN" and "Infinity", so those values are rejected
                    // here.
                    if (parts.size != 3 || parts.any { !it.isFinite() }) continue
                    map[k] = Placement(parts[0].coerceIn(0f, 1f), parts[1].coerceIn(0f, 1f),
                        parts[2].coerceIn(MIN_SCALE, MAX_SCALE))
                }
            }
            return ControlLayout(map)
        }
    }
}

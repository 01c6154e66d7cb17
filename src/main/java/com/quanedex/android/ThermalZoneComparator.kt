package com.quanedex.android

import java.io.File

/**
 * Numeric order, so thermal_zone10 sorts after thermal_zone2. Unparsable names count as 0.
 */
private class ThermalZoneComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val ai = a.name.removePrefix("thermal_zone").toIntOrNull() ?: 0
        val bi = b.name.removePrefix("thermal_zone").toIntOrNull() ?: 0
        return ai.compareTo(bi)
    }
}

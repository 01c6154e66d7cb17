package com.quanedex.android

import android.os.Build

/** Resolves friendly names and vendors from Build.SOC_MODEL rather than board/hardware identifiers. */
object SocNames {
    /** Trimmed property value, or empty when it is missing, blank or "unknown". */
    private fun prop(v: String?) = v?.trim().takeUnless { it.isNullOrEmpty() || it == "unknown" } ?: ""

    /**
     * A getter, so the build property is read again on every access.
     */
    val model: String get() = prop(Build.SOC_MODEL)

    val vendor: String
        get() = when (val v = prop(Build.SOC_MANUFACTURER)) {
            "Mediatek", "MTK" -> "MediaTek"; "QTI", "QCOM" -> "Qualcomm"; else -> v
        }

    // Matched by prefix; the first match wins.
    private val NAMES = listOf(
        "SM8850" to "Snapdragon 8 Elite Gen 5", "SM8750" to "Snapdragon 8 Elite",
        "SM8735" to "Snapdragon 8s Gen 4", "SM8650" to "Snapdragon 8 Gen 3",
        "SM8635" to "Snapdragon 8s Gen 3", "SM8550" to "Snapdragon 8 Gen 2",
        "SM8475" to "Snapdragon 8+ Gen 1", "SM8450" to "Snapdragon 8 Gen 1",
        "SM8350" to "Snapdragon 888", "SM8250" to "Snapdragon 865 / 870",
        "SM7675" to "Snapdragon 7+ Gen 3", "SM7635" to "Snapdragon 7s Gen 3",
        "SM7550" to "Snapdragon 7 Gen 3", "SM7475" to "Snapdragon 7+ Gen 2",
        "SM7450" to "Snapdragon 7 Gen 1", "MT6991" to "Dimensity 9400",
        "MT6989" to "Dimensity 9300", "MT6985" to "Dimensity 9200",
        "MT6983" to "Dimensity 9000",
    )

    /** Friendly name when SOC_MODEL is recognised, else a "vendor model" composite. Never blank. */
    fun brand(): String {
        // Read once into a local, because each access of the property re-reads it.
        val model = model
        // A suffixed code such as "SM8650-AB" still matches its "SM8650" prefix.
        NAMES.firstOrNull { model.startsWith(it.first) }?.let { return it.second }
        val vendor = vendor
        return when {
            // For example, "MediaTek MT6878". The contains check keeps a vendor already inside the
            // model from being repeated.
            model.isNotEmpty() && vendor.isNotEmpty() && !model.contains(vendor) -> "$vendor $model"
            model.isNotEmpty() -> model
            else -> prop(Build.BOARD).ifEmpty { prop(Build.HARDWARE).ifEmpty { "?" } }
        }
    }

    /** Friendly name, followed by the raw SoC code when the name doesn't already contain it. */
    fun display(): String {
        val name = brand()
        val code = model
        // For example, "Snapdragon 8 Gen 3 (SM8650)". A composite name already holds the code, so
        // it is left as is.
        return if (code.isNotEmpty() && !name.contains(code)) "$name ($code)" else name
    }
}

/*
 * Holds the settings that can be changed while a game runs, as plain mutable fields plus helpers
 * that move them between stored values, UI slider positions and display labels. The companion's
 * load builds an instance from the properties file, falls back to the older SharedPreferences
 * store for a few keys, and forces each value into its allowed set, so callers can trust ranges
 * after loading. save writes every field back through a temp file. The CPU helpers read core
 * frequencies from sysfs and treat the affinity mask value 0 as "all cores" throughout, so a full
 * mask is never stored.
 */
package com.quanedex.android

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.Properties

/**
 * Settings that can change while a game is running,
 * stored as live_settings.properties in the app's files dir.
 */
class LiveSettings {
    var mtlfxUpscaler = MTLFX_OURS // MTLFX_*: 0 ours · 1 SGSR 2
    var gpuTurbo = TURBO_OFF      // TURBO_*: 0 off · 1 max clock · 2 keep awake
    var adpf = ADPF_ON            // ADPF_*: 0 off · 1 on · 2 efficient
    var lowLatency = false        // low-latency mode
    var unlockRefresh = false     // unlock the display refresh rate
    var fpsLimit = 0              // frames/sec cap; 0 = off
    var widescreen = false        // widescreen mode

    var padEnabled = true         // d-pad overlay over the game
    var padAutoHideSec = 5        // idle seconds before the d-pad hides; 0 = never
    var padOpacity = 80           // d-pad opacity 20..100
    var controlScheme = SCHEME_PAD // SCHEME_PAD (on-screen d-pad) or SCHEME_TOUCH (screen is the joystick)
    var lookSens = 100            // touch-mode camera sensitivity, percent 20..300
    var hudMode = HUD_FPS         // HUD_OFF / HUD_FPS / HUD_FULL / HUD_FULL_LOG
    var frameGen = 0              // three-way picker: 0 off · 2 · 3
    var fgFlow = 50               // 25..100 in steps of 25
    var fgPerformance = true      // frame-generation performance mode
    var gameFgEngine = GAME_FG_AUTO // GAME_FG_*

    /**
     * toggleCore and load both store a mask covering every core as 0, so 0 is the only stored form
     * of "all".
     */
    var cpuMask = 0L              // per-core affinity, bit i = CPU i; 0 = all
    // Graphics groups lowered below ULTRA, group id -> level key;
    // absent key = ULTRA. Only groups set below ULTRA are stored.
    val gfxLevels = HashMap<String, String>()
    var population = 100         // population percent, 0..100 in steps of 5

    /**
     * Looks up the saved key and returns the index of the first level whose matches accepts it; a
     * missing entry or a key that no level matches gives g.ultra.
     */
    fun gfxLevel(g: GameGraphics.Group): Int {
        val saved = gfxLevels[g.id] ?: return g.ultra
        return g.levels.indexOfFirst { it.matches(saved) }.takeIf { it >= 0 } ?: g.ultra
    }

    /**
     * Any level at or above ultra deletes the entry, which keeps the map limited to lowered
     * groups; a negative level is clamped to index 0.
     */
    fun setGfxLevel(g: GameGraphics.Group, level: Int) {
        if (level >= g.ultra) gfxLevels.remove(g.id)
        else gfxLevels[g.id] = g.levels[level.coerceAtLeast(0)].key
    }

    fun fpsLimitLabel(): String = if (fpsLimit == 0) tr("off", "выкл") else "$fpsLimit fps"

    /** raw 0 = every core -> the full mask, so anything else can be bit-tested directly */
    fun effectiveCpuMask(): Long = if (cpuMask == 0L) allCoresMask() else cpuMask
    /**
     * Shifts bit i down and tests it; e.g. mask 0b0101, i = 2 gives 0b01 and 1 = 1, so the core is
     * enabled.
     */
    fun coreEnabled(i: Int) = (effectiveCpuMask() shr i) and 1L == 1L
    /** false = the flip was refused: the last enabled core can't be switched off. */
    fun toggleCore(i: Int): Boolean {
        // Flips the bit on the effective mask; e.g. 4 cores, cpuMask 0: 0b1111 xor 0b0010 = 0b1101
        // is stored, and toggling core 1 again gives 0b1111, which is saved as 0.
        val m = effectiveCpuMask() xor (1L shl i)
        // Refusing here leaves cpuMask unchanged.
        if (m == 0L) return false
        cpuMask = if (m == allCoresMask()) 0L else m
        return true
    }
    /**
     * Counts set bits in the raw mask; e.g. 0b1101 on an 8-core device gives "3 of 8".
     */
    fun cpuSummary(): String =
        if (cpuMask == 0L) tr("all $CPU_COUNT", "все $CPU_COUNT")
        else tr("${java.lang.Long.bitCount(cpuMask)} of $CPU_COUNT",
            "${java.lang.Long.bitCount(cpuMask)} из $CPU_COUNT")

    fun save(ctx: Context) {
        val p = Properties()
        p.setProperty(K_MTLFX_UPSCALER, mtlfxUpscaler.toString())
        p.setProperty(K_GPU_TURBO, gpuTurbo.toString())
        p.setProperty(K_ADPF, adpf.toString())
        p.setProperty(K_LOW_LATENCY, lowLatency.toString())
        p.setProperty(K_UNLOCK_REFRESH, unlockRefresh.toString())
        p.setProperty(K_PAD_ENABLED, padEnabled.toString())
        p.setProperty(K_PAD_AUTOHIDE, padAutoHideSec.toString())
        p.setProperty(K_PAD_OPACITY, padOpacity.toString())
        p.setProperty(K_CONTROL_SCHEME, controlScheme.toString())
        p.setProperty(K_LOOK_SENS, lookSens.toString())
        p.setProperty(K_HUD_MODE, hudMode.toString())
        p.setProperty(K_FRAME_GEN, frameGen.toString())
        p.setProperty(K_FG_FLOW, fgFlow.toString())
        p.setProperty(K_FG_PERF, fgPerformance.toString())
        p.setProperty(K_GAME_FG_ENGINE, gameFgEngine.toString())
        p.setProperty(K_CPU_MASK, cpuMask.toString())
        p.setProperty(K_FPS_LIMIT, fpsLimit.toString())
        p.setProperty(K_WIDESCREEN, widescreen.toString())
        // Only lowered groups are in the map, so ULTRA groups write no key and load reads their
        // absence as ULTRA.
        for ((id, label) in gfxLevels) p.setProperty(K_GFX_PREFIX + id, label)
        p.setProperty(K_POPULATION, population.toString())
        val f = file(ctx)
        // The temp file sits beside the target, so the rename stays within the same directory.
        val tmp = File(f.parentFile, f.name + ".tmp")
        try {
            // If writing throws, only the temp file is removed and the previous settings file is
            // left as it was.
            tmp.outputStream().use { p.store(it, "QuaneDex-Android live settings") }
            // write to a temp file, then swap it in; where the rename can't
            // replace the target, delete the target and rename again
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        } catch (_: Exception) { tmp.delete() }
    }

    companion object {
        /**
         * Clamped to 1..64 so every core fits one Long bit. allCoresMask special-cases 64 because
         * 1L shl 64 shifts by 0 on the JVM and the formula would give 0; e.g. 8 cores give 0xFF.
         */
        val CPU_COUNT = Runtime.getRuntime().availableProcessors().coerceIn(1, 64)

        /** bit i = core i, for every core this device has. */
        fun allCoresMask(): Long =
            if (CPU_COUNT >= 64) -1L else (1L shl CPU_COUNT) - 1L
        // Per-core labels for the affinity UI, with cpuinfo_max_freq from
        // cpufreq where sysfs shows it.
        fun coreLabels(): List<String> = (0 until CPU_COUNT).map { i ->
            val mhz = coreMaxMhz(i)
            // MHz becomes GHz with one decimal, e.g. 3187 gives "3.2 GHz"; Locale.US keeps the dot
            // separator. An unreadable core shows only its number.
            if (mhz > 0) "CPU $i\n" + tr("%.1f GHz", "%.1f ГГц").format(Locale.US, mhz / 1000.0)
            else "CPU $i"
        }

        /** "2×3.4 + 3×2.8 + 3×2.0 GHz" for the list subtitle,
         *  "8 ядер" when frequencies are hidden. */
        fun coreClassesText(): String {
            // Russian plural form for the count: 1 or 21 gives ядро, 2–4 or 22–24 gives ядра,
            // 11–14 and the rest give ядер.
            val word = when {
                CPU_COUNT % 10 == 1 && CPU_COUNT % 100 != 11 -> "ядро"
                CPU_COUNT % 10 in 2..4 && CPU_COUNT % 100 !in 12..14 -> "ядра"
                else -> "ядер"
            }
            // Groups cores by max MHz in ascending order; e.g. [2000, 2000, 2800, 3400] gives "4
            // cores: 2×2.0 + 1×2.8 + 1×3.4 GHz".
            val classes = (0 until CPU_COUNT).map(::coreMaxMhz).groupBy { it }.toSortedMap()
            // every core 0 = cpufreq is hidden: the core count alone is shown
            if (classes.keys.all { it == 0 }) return tr("$CPU_COUNT cores", "$CPU_COUNT $word")
            // When only some cores are unreadable, they form a "N×?" class, and since key 0 sorts
            // first it leads the list.
            return tr("$CPU_COUNT cores", "$CPU_COUNT $word") + ": " +
                classes.entries.joinToString(" + ") { (mhz, cores) ->
                    if (mhz == 0) "${cores.size}×?"
                    else "${cores.size}×" + "%.1f".format(Locale.US, mhz / 1000.0)
                } + " ${tr("GHz", "ГГц")}"
        }

        /**
         * The sysfs value is in kHz and is divided down to MHz; any failure (missing file, denied
         * read, non-numeric text) yields 0, which callers treat as unknown.
         */
        fun coreMaxMhz(i: Int): Int = try {
            File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                .readText().trim().toInt() / 1000
        } catch (_: Exception) { 0 }
        const val TURBO_OFF = 0
        const val TURBO_MAX_CLOCK = 1
        const val TURBO_KEEP_AWAKE = 2

        /**
         * Index-aligned with AUTO_HIDE_LABELS; load replaces any value not in this list with 5.
         */
        val AUTO_HIDE_SECONDS = listOf(0, 3, 5, 10)
        val FRAME_GEN_VALUES = listOf(0, 2, 3)
        val FG_FLOW_VALUES = listOf(25, 50, 75, 100)

        /**
         * HUD_LABELS and the other label lists are getters, rebuilt on each access; a label's
         * index equals its constant's value.
         */
        val HUD_LABELS get() = listOf(tr("OFF", "ВЫКЛ"), "FPS",
            tr("FULL", "ПОЛНЫЙ"), tr("+ LOG", "+ ЛОГ"))
        const val HUD_OFF = 0
        const val HUD_FPS = 1
        const val HUD_FULL = 2
        const val HUD_FULL_LOG = 3

        const val LOOK_SENS_MIN = 20
        const val LOOK_SENS_MAX = 300

        const val SCHEME_PAD = 0
        const val SCHEME_TOUCH = 1

        val SCHEME_LABELS get() = listOf(tr("GAMEPAD", "ГЕЙМПАД"), tr("TOUCH", "КАСАНИЯ"))
        val AUTO_HIDE_LABELS get() = listOf(tr("NEVER", "НЕТ"), tr("3 S", "3 С"), tr("5 S", "5 С"), tr("10 S", "10 С"))
        val FRAME_GEN_LABELS get() = listOf(tr("OFF", "ВЫКЛ"), "X2", "X3")

        const val FPS_STEP = 5
        const val FPS_LIMIT_MIN = 10
        const val FPS_LIMIT_MAX = 120
        /**
         * fpsFromSlider and fpsSliderText both read any position under FPS_LIMIT_MIN as off.
         */
        const val FPS_SLIDER_OFF = 5   // slider position for "off"; any position below FPS_LIMIT_MIN means off

        /**
         * E.g. position 5 gives 0 (off), 10 gives 10, 130 gives 120.
         */
        fun fpsFromSlider(pos: Int): Int =
            if (pos < FPS_LIMIT_MIN) 0 else pos.coerceAtMost(FPS_LIMIT_MAX)
        /**
         * Rounds to the nearest step, halves up: 62 gives (62 + 2) / 5 * 5 = 60, 63 gives 65. A
         * limit of 0 maps to position 5, which reads back as off.
         */
        fun fpsToSlider(fps: Int): Int =
            if (fps == 0) FPS_SLIDER_OFF
            else ((fps + FPS_STEP / 2) / FPS_STEP * FPS_STEP).coerceIn(FPS_LIMIT_MIN, FPS_LIMIT_MAX)
        fun fpsSliderText(pos: Int) =
            if (pos < FPS_LIMIT_MIN) tr("off", "выкл") else "$pos fps"

        const val MTLFX_OURS = 0
        const val MTLFX_SGSR2 = 1
        const val ADPF_OFF = 0
        const val ADPF_ON = 1
        const val ADPF_EFFICIENT = 2
        /**
         * OFF and any unknown mode give an empty label.
         */
        fun turboLabel(mode: Int) = when (mode) {
            TURBO_MAX_CLOCK -> tr("MAX CLOCK", "МАКС. ЧАСТОТА")
            TURBO_KEEP_AWAKE -> tr("AWAKE", "НЕ СПАТЬ")
            else -> ""
        }

        val MTLFX_LABELS get() = listOf(tr("OURS", "НАШ"), "SGSR 2")
        val ADPF_LABELS get() = listOf(tr("OFF", "ВЫКЛ"), tr("ON", "ВКЛ"), tr("ECO", "ЭКОНОМ"))
        val TURBO_LABELS get() = listOf(tr("OFF", "ВЫКЛ"),
            tr("MAX CLOCK", "МАКС. ЧАСТОТА"), tr("AWAKE", "НЕ СПАТЬ"))

        /**
         * Load keeps only the values in GAME_FG_CHOICES, so a stored GAME_FG_VECTORS reloads as
         * GAME_FG_AUTO.
         */
        const val GAME_FG_AUTO = 0
        const val GAME_FG_CAMERA = 1
        const val GAME_FG_VECTORS = 2
        const val GAME_FG_LSFG = 3
        val GAME_FG_CHOICES = listOf(GAME_FG_AUTO, GAME_FG_CAMERA, GAME_FG_LSFG)
        /**
         * Labels follow the order of GAME_FG_CHOICES, not the constant values: LSFG (3) sits at
         * index 2.
         */
        val GAME_FG_LABELS get() = listOf("METALFX", tr("CAMERA", "КАМЕРА"), "LSFG")
        /**
         * Maps an engine to its picker position; an unknown engine gives 0.
         */
        fun gameFgIndex(engine: Int) = GAME_FG_CHOICES.indexOf(engine).coerceAtLeast(0)

        private fun file(ctx: Context) = File(ctx.filesDir, "live_settings.properties")

        fun load(ctx: Context): LiveSettings {
            val s = LiveSettings()
            val p = Properties()
            val f = file(ctx)
            // A missing or unreadable file leaves the Properties empty, so every field takes its
            // default or its old-store fallback.
            if (f.exists()) try { f.inputStream().use { p.load(it) } } catch (_: Exception) {}
            // fallbacks come from the older SharedPreferences store
            val old = ctx.getSharedPreferences(LogStorage.PREFS_NAME, Context.MODE_PRIVATE)
            // Any value but MTLFX_SGSR2 loads as MTLFX_OURS.
            s.mtlfxUpscaler = p.loadInt(K_MTLFX_UPSCALER, MTLFX_OURS).let { if (it == MTLFX_SGSR2) it else MTLFX_OURS }
            // Accepts legacy boolean text: "true" gives TURBO_KEEP_AWAKE, "false" gives TURBO_OFF,
            // a number in 0..2 is kept, anything else gives OFF. With no key, the old boolean
            // preference decides.
            s.gpuTurbo = p.getProperty(K_GPU_TURBO)?.trim()
                ?.let { if (it == "true") TURBO_KEEP_AWAKE else if (it == "false") TURBO_OFF
                    else it.toIntOrNull()?.takeIf { v -> v in TURBO_OFF..TURBO_KEEP_AWAKE } ?: TURBO_OFF }
                ?: if (old.getBoolean(LogStorage.KEY_GPU_TURBO, false)) TURBO_KEEP_AWAKE else TURBO_OFF
            // Out-of-range values are clamped, not reset; e.g. 7 gives ADPF_EFFICIENT.
            s.adpf = p.loadInt(K_ADPF, ADPF_ON).coerceIn(ADPF_OFF, ADPF_EFFICIENT)
            s.lowLatency = p.loadBool(K_LOW_LATENCY, false)
            s.unlockRefresh = p.loadBool(K_UNLOCK_REFRESH, false)
            // 0 stays off; other values are clamped but not snapped to FPS_STEP, e.g. 5 gives 10
            // and 200 gives 120.
            s.fpsLimit = p.loadInt(K_FPS_LIMIT, 0).let { if (it == 0) 0 else it.coerceIn(FPS_LIMIT_MIN, FPS_LIMIT_MAX) }
            s.lookSens = p.loadInt(K_LOOK_SENS, 100).coerceIn(LOOK_SENS_MIN, LOOK_SENS_MAX)
            s.padEnabled = p.loadBool(K_PAD_ENABLED, true)
            // A value outside the list, e.g. 4, falls back to 5.
            s.padAutoHideSec = p.loadInt(K_PAD_AUTOHIDE, 5).let { if (it in AUTO_HIDE_SECONDS) it else 5 }
            s.padOpacity = p.loadInt(K_PAD_OPACITY, 80).coerceIn(20, 100)
            s.controlScheme = p.loadInt(K_CONTROL_SCHEME, SCHEME_PAD).let { if (it == SCHEME_TOUCH) it else SCHEME_PAD }
            // With no stored key, an old store lacking the log key gives HUD_FPS; if that key is
            // true the result is HUD_FULL_LOG, and if false it is HUD_FULL. Stored values are
            // clamped to 0..3.
            s.hudMode = p.loadInt(K_HUD_MODE,
                if (!old.contains(LogStorage.KEY_HUD_LOG)) HUD_FPS
                else if (old.getBoolean(LogStorage.KEY_HUD_LOG, true)) HUD_FULL_LOG else HUD_FULL)
                .coerceIn(HUD_OFF, HUD_FULL_LOG)
            s.frameGen = p.loadInt(K_FRAME_GEN, 0).let { if (it in FRAME_GEN_VALUES) it else 0 }
            // anything outside the scale restores the default
            s.fgFlow = p.loadInt(K_FG_FLOW, 50).let { if (it in FG_FLOW_VALUES) it else 50 }
            s.fgPerformance = p.loadBool(K_FG_PERF, true)
            s.gameFgEngine = p.loadInt(K_GAME_FG_ENGINE, GAME_FG_AUTO).let { if (it in GAME_FG_CHOICES) it else GAME_FG_AUTO }
            // Bits beyond this device's cores are dropped; e.g. saved 0x1FF on 8 cores gives 0xFF,
            // which is full and becomes 0. A mask with no valid bits also ends as 0, meaning all
            // cores.
            s.cpuMask = (p.getProperty(K_CPU_MASK)?.trim()?.toLongOrNull() ?: 0L) and allCoresMask()
            if (s.cpuMask == allCoresMask()) s.cpuMask = 0L
            // Only groups GameGraphics currently lists are read, and a saved label is replaced by
            // the matching level's key; an unmatched label leaves the group at ULTRA.
            for (g in GameGraphics.groups) {
                p.getProperty(K_GFX_PREFIX + g.id)?.trim()?.let { saved ->
                    g.levels.firstOrNull { it.matches(saved) }?.let { s.gfxLevels[g.id] = it.key }
                }
            }
            // Clamped, then rounded down to a step of 5; e.g. 57 gives 55 and -3 gives 0.
            s.population = p.loadInt(K_POPULATION, 100).coerceIn(0, 100) / 5 * 5
            s.widescreen = p.loadBool(K_WIDESCREEN, old.getBoolean(LogStorage.KEY_WIDESCREEN, false))
            return s
        }

        /**
         * These keys define the file format; renaming one makes existing files load that field as
         * its default.
         */
        private const val K_MTLFX_UPSCALER = "mtlfx_upscaler"
        private const val K_GPU_TURBO = "gpu_turbo"
        private const val K_ADPF = "adpf"
        private const val K_LOW_LATENCY = "low_latency"
        private const val K_UNLOCK_REFRESH = "unlock_refresh"
        private const val K_FPS_LIMIT = "fps_limit"
        private const val K_LOOK_SENS = "look_sens"
        private const val K_PAD_ENABLED = "pad_enabled"
        private const val K_PAD_AUTOHIDE = "pad_autohide_sec"
        private const val K_PAD_OPACITY = "pad_opacity"
        private const val K_CONTROL_SCHEME = "control_scheme"
        private const val K_HUD_MODE = "hud_mode"
        private const val K_FRAME_GEN = "frame_gen"
        private const val K_FG_FLOW = "fg_flow"
        private const val K_FG_PERF = "fg_performance"
        private const val K_GAME_FG_ENGINE = "game_fg_engine"
        private const val K_CPU_MASK = "cpu_mask"
        private const val K_GFX_PREFIX = "gfx."
        private const val K_POPULATION = "gfx_population"
        private const val K_WIDESCREEN = "widescreen"

        /**
         * Comparison is exact after trimming, so "TRUE" or "1" read as false; only a missing key
         * gives def.
         */
        private fun Properties.loadBool(key: String, def: Boolean) =
            getProperty(key)?.trim()?.let { it == "true" } ?: def
        /**
         * Surrounding whitespace is ignored; a non-numeric or overflowing value gives def.
         */
        private fun Properties.loadInt(key: String, def: Int) =
            getProperty(key)?.trim()?.toIntOrNull() ?: def
    }
}

package com.quanedex.android

import android.app.Activity
import android.app.ActivityManager
import android.app.GameManager
import android.app.GameState
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.hardware.input.InputManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale
import kotlin.math.abs

/**
 * Hosts the running game: a SurfaceView the native renderer presents into, with the HUD, the
 * touch / gamepad controls and the in-game settings panel on top.
 *
 * The launcher passes the resolved game root and engine log path; the native game loop runs on a
 * worker thread so it never blocks the UI/input thread.
 */
class GameActivity : Activity(), SurfaceHolder.Callback {

    private lateinit var surfaceView: AspectSurfaceView
    private lateinit var overlayText: TextView
    private lateinit var stubText: TextView   // persistent "shaders stubbed after GPU faults" warning
    private var stubToastShown = false
    private lateinit var loadText: TextView   // CPU / GPU / RAM busy line
    private lateinit var startupText: TextView   // big centered stage + % estimate while the game warms up
    private val perfStats = LongArray(7)      // [0] fps×10, [1] presented frames, [3] GPU busy ns, [4] frame-gen presents, [5] stubbed shaders, [6] GPU queue-busy ns
    private var sentDisplayHz = 0f            // display refresh last sent to the native side (re-sent when it changes)
    private val memInfo = ActivityManager.MemoryInfo()
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    /** readKgslBusy verdict: the system GPU-busy sysfs node is readable on this phone. Starts
     *  optimistic; once no node can be read it stops trying. */
    private var kgslReadable = true
    /** Per-run perf instrumentation flag from the launcher, passed to the native engine. */
    private var perfDiag = true
    /** The game's render size (from the launcher, else 1920x1080). */
    private var gameWidth = 1920
    private var gameHeight = DEFAULT_RENDER_HEIGHT
    /** Game width before any widescreen widening — what the widescreen toggle returns to. */
    private var baseGameWidth = 1920
    /** Screen aspect (long/short) when widescreen is on, else 0 (off). */
    private var screenAspect = 0.0
    private val logRows = ArrayList<TextView>()  // recent engine-log lines shown under the overlay
    private val perfHandler = Handler(Looper.getMainLooper())
    private var tick = 0
    /** Game graphics settings were applied once the first frames arrived. */
    private var gfxApplied = false

    private lateinit var controlLayout: ControlLayout
    private lateinit var gamepadView: VirtualGamepadView
    private lateinit var touchView: TouchControlsView
    private lateinit var editorBar: ControlsEditorBar
    private lateinit var settingsPanel: GameSettingsPanel
    private lateinit var live: LiveSettings
    private lateinit var hudBox: LinearLayout
    private lateinit var activityManager: ActivityManager
    private val physicalPad = PhysicalGamepad { if (settingsPanel.isShown) settingsPanel.hide() else openSettings() }
    private var physicalConnected = false
    private var physicalNames: List<String> = emptyList()
    private var lastControllerReport = ""   // last logged controller snapshot (dedupe)

    /** Re-check controllers on connect, disconnect and change; only connect / disconnect
     *  announce the result. */
    private val inputListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshControllers(true)
        override fun onInputDeviceRemoved(deviceId: Int) = refreshControllers(true)
        override fun onInputDeviceChanged(deviceId: Int) = refreshControllers(false)
    }

    /** The game is running: it survives surface teardown across leave/return and must not be
     *  started twice. */
    private var launched: Boolean
        get() = gameRunning
        set(v) { gameRunning = v }
    /** The native game loop has returned: surface callbacks must not call into it any more. */
    @Volatile private var gameReturned = false
    /** Game mode was reported to the system once already (log line: mode + what it means). */
    private var gameModeLogged = false
    /** Engine GPU busy time, previous sample for the delta; 0 while not yet sampled. */
    private var lastGpuBusyNs = 0L
    /** GPU queue-busy delta baseline (the fallback signal, engine side). */
    private var lastGpuQueueNs = 0L
    /** Last CPU + wall sample for the load line. */
    private var lastCpuMs = 0L
    private var lastLoadWallMs = 0L
    /** Present-rate window for the frame-generation fps. */
    private var fgWindowMs = 0L
    private var fgWindowFrames = 0L
    private var fgRate = 0.0
    private var tempsText: CharSequence = ""
    /** Thermal status last logged (-1 before the first). */
    private var lastThermalStatus = -1
    /** Last observed battery state line (level bucket / charging / power saver). */
    private var lastBatteryKey = ""
    /** Temperature sensor files, discovered once from the thermal zone names; null until the
     *  first temperature update. */
    private var cpuTempZones: List<File>? = null
    private var gpuTempZones: List<File>? = null

    private var abFlags = 0
    private var requestedModeId = 0
    private var startupSinceMs = 0L
    private var quitting = false
    private var lastBackMs = 0L
    /** Surface and rate last voted with setFrameRate (a new surface is voted again). */
    private var votedSurface: Surface? = null
    private var votedSurfaceHz = 0f
    private var lastSurfaceW = 0
    private var lastSurfaceH = 0

    /** Launcher intent extras for the test harness + engine tuning overrides. */
    companion object {
        const val DEFAULT_RENDER_HEIGHT = 1080
        /** Selectable render sizes (label, width, height). */
        val RESOLUTIONS = listOf(
            Triple("", 426, 240), Triple("", 640, 360), Triple("", 854, 480),
            Triple("", 960, 540), Triple("", 1280, 720), Triple("", 1600, 900),
            Triple("", 1920, 1080), Triple("", 2560, 1440), Triple("", 3840, 2160)
        )
        fun resolutionForHeight(h: Int) = RESOLUTIONS.firstOrNull { it.third == h }
            ?: RESOLUTIONS.first { it.third == DEFAULT_RENDER_HEIGHT }
        /** Game width for [height] at the screen [aspect], a multiple of 8 and at least 16. */
        fun wideWidth(height: Int, aspect: Double): Int =
            (Math.round(height * aspect / 8.0).toInt() * 8).coerceAtLeast(16)
        const val EXTRA_GAME_ROOT = "game_root"
        const val EXTRA_DATA_DIR = "data_dir"
        const val EXTRA_LOG_PATH = "log_path"
        const val EXTRA_ALARM_SEC = "alarm_sec"
        const val EXTRA_DEBUG_LOG = "debug_log"
        const val EXTRA_SHADER_DEBUG = "shader_debug"
        const val EXTRA_FILES_CHECK = "files_check"
        const val EXTRA_RENDER_WIDTH = "render_width"
        const val EXTRA_RENDER_HEIGHT = "render_height"
        /** PSO warm-up toggle. */
        const val EXTRA_PSO_WARMUP = "pso_warmup"
        /** Run only the PSO warm-up, then quit. */
        const val EXTRA_PSO_WARMUP_ONLY = "pso_warmup_only"
        /** A/B test flags passed to the native engine; debug only, never a UI setting. */
        const val EXTRA_AB_FLAGS = "ab_flags"
        const val EXTRA_GPU_TURBO = "gpu_turbo"
        const val EXTRA_PERF_DIAG = "perf_diagnostics"
        /** Driver breadcrumb toggle (crash localizer); ignored for the PSO warm-up run. */
        const val EXTRA_GPU_BREADCRUMBS = "gpu_breadcrumbs"
        /** RAM (MB) reported to the game. */
        const val EXTRA_GAME_RAM_MB = "game_ram_mb"
        /** IR3 shader-debug flags for the driver. */
        const val EXTRA_IR3_DEBUG = "ir3_shader_debug"
        /** Turnip debug flags; only on when set. */
        const val EXTRA_TU_DEBUG = "tu_debug"
        /** Turnip autotune algorithm. Empty = driver default. */
        const val EXTRA_TU_AUTOTUNE = "tu_autotune_algo"
        const val EXTRA_LSFG_DLL = ""
        /** Custom Vulkan driver to load into the game: directory, and the driver library
         *  inside it. Empty = system driver. */
        const val EXTRA_VK_DRIVER_DIR = "vk_driver_dir"
        const val EXTRA_VK_DRIVER_LIB = "vk_driver_lib"
        private const val LOG_ROWS = 3
        @Volatile
        private var gameRunning = false
        /** Thermal zone type fragments that mark a zone as not a real temperature sensor. */
        private val NOT_A_SENSOR = listOf("step", "cdev", "cooling", "",
            "limit", "hotplug", "isolat", "trip", "throttl", "virt")
    }

    /** HUD refresh every 250 ms: fps line, temperatures, startup note, display rate, load line. */
    private val perfUpdater = object : Runnable {
        override fun run() {
            if (!launched || quitting || gameReturned) return   // the quit / exit note stays
            QuaneDexJni.nativeGetPerfStats(perfStats)
            val fpsX10 = perfStats[0]
            val frames = perfStats[1]
            val fpsStr = "${fpsX10 / 10}.${fpsX10 % 10}"
            val msStr = if (fpsX10 > 0) String.format(Locale.US, tr("", ""), 10000.0 / fpsX10)
                        else tr("", "")
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - fgWindowMs >= 1000) {
                fgRate = if (fgWindowMs != 0L)
                    (perfStats[4] - fgWindowFrames) * 1000.0 / (nowMs - fgWindowMs) else 0.0
                fgWindowFrames = perfStats[4]
                fgWindowMs = nowMs
            }
            val fgStr = if (fgRate > 0.5) String.format(Locale.US, tr("", ""), fpsX10 / 10.0 + fgRate) else ""
            val mode = hudMode
            if (tick % 8 == 0) updateTemps()
            if (mode != LiveSettings.HUD_OFF) {
                val fps = "FPS: $fpsStr$fgStr ($msStr)"
                overlayText.text = if (mode == LiveSettings.HUD_FPS) fps else SpannableStringBuilder(fps).append(tempsText)
            }
            showShaderStubs(perfStats[5])
            updateStartupNote(frames)
            updatePreferredDisplayMode()
            checkDisplayRate()
            if (!gfxApplied && frames > 0 && tick % 4 == 0) gfxApplied = GameGraphics.applyAll(live)
            if (tick % 4 == 0) updateLoadLine()
            tick++
            if (mode == LiveSettings.HUD_FULL_LOG) showRecentLog()
            perfHandler.postDelayed(this, 250)
        }
    }

    // ───────────────────── lifecycle ─────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L10n.load(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        perfDiag = intent.getBooleanExtra(EXTRA_PERF_DIAG, true)
        abFlags = intent.getIntExtra(EXTRA_AB_FLAGS, 0)
        psoWarmupOnly = intent.getBooleanExtra(EXTRA_PSO_WARMUP_ONLY, false)
        live = LiveSettings.load(this)
        activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        gameWidth = intent.getIntExtra(EXTRA_RENDER_WIDTH, 1920).coerceIn(160, 7680)
        gameHeight = intent.getIntExtra(EXTRA_RENDER_HEIGHT, DEFAULT_RENDER_HEIGHT).coerceIn(90, 4320)
        baseGameWidth = gameWidth
        // Widescreen follows the live toggle (screens wider than 16:9 only).
        if (!psoWarmupOnly && live.widescreen) setWideSize(true)
        surfaceView = AspectSurfaceView(this, gameWidth, gameHeight).also {
            it.holder.setFixedSize(gameWidth, gameHeight)
            it.holder.addCallback(this)
        }
        root.addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        // HUD (FPS, load line, recent log lines) on top of the game surface.
        val hud = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 12, 24, 12)
        }
        overlayText = makeRow(0xFF00F0FF.toInt(), 12f).apply { text = "FPS: 0.0 | QuaneDex-Android // CP2077" }
        hud.addView(overlayText)
        stubText = makeRow(0xFFFF4A5A.toInt(), 11f).apply { visibility = View.GONE }
        hud.addView(stubText)
        loadText = makeRow(0xFF9CFF57.toInt(), 11f).apply { text = tr("Game CPU: — | GPU: — | RAM: —", "CPU игры: — | GPU: — | ОЗУ: —") }
        hud.addView(loadText)
        repeat(LOG_ROWS) {
            makeRow(0xFFB8C4D0.toInt(), 10f).also { logRows.add(it); hud.addView(it) }
        }
        hudBox = hud
        root.addView(hud, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        applyHudMode()

        // Full-screen stage note while the game warms up, so a long shader compile with nothing
        // on screen does not look like a freeze.
        startupText = TextView(this).apply {
            setTextColor(Cyber.YELLOW)
            textSize = 15f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setBackgroundColor(0xB00B0E14.toInt())
            setPadding(36, 24, 36, 24)
            text = tr("Starting…", "")
        }
        root.addView(startupText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // On-device controls: both share the same full-screen box. Only the selected scheme is
        // shown; the editor + layout are shared.
        controlLayout = ControlLayout.load(this)
        gamepadView = VirtualGamepadView(this, controlLayout)
        root.addView(gamepadView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Touch controls map window coordinates to 0..1 of the surface view's current on-screen rect.
        touchView = TouchControlsView(this, controlLayout).apply {
            toGame = { x, y ->
                val svW = surfaceView.width.coerceAtLeast(1)
                val svH = surfaceView.height.coerceAtLeast(1)
                PointF((x - surfaceView.x) / svW, (y - surfaceView.y) / svH)
            }
        }
        root.addView(touchView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        applyPadSettings()
        gamepadView.onGearTap = { openSettings() }
        touchView.onGearTap = { openSettings() }

        // On-screen layout editor bar.
        editorBar = ControlsEditorBar(this) { finishLayoutEditor() }
        root.addView(editorBar.root, editorBar.layoutParams())

        settingsPanel = GameSettingsPanel(this, live,
            { on -> applyWidescreen(on) },
            !psoWarmupOnly && !intent.getStringExtra(EXTRA_LSFG_DLL).isNullOrEmpty(),
            { applyPadSettings() },
            { startLayoutEditor() },
            { applyHudMode() },
            { quitGame() },
            { activeControls().wake() }
        )
        root.addView(settingsPanel.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        (getSystemService(INPUT_SERVICE) as InputManager)
            .registerInputDeviceListener(inputListener, perfHandler)
        refreshControllers(false)

        setContentView(root)
        window.insetsController?.let {
            it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun makeRow(color: Int, size: Float) = TextView(this).apply {
        setTextColor(color)
        textSize = size
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        setShadowLayer(4f, 1.5f, 1.5f, 0xF0000000.toInt())
        maxLines = 1; isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
    }

    /// Widescreen game width for the current window size, or back to the base width when off.
    /// False only when turning on for a screen not wider than 16:9; then nothing changes.
    private fun setWideSize(on: Boolean): Boolean {
        if (!on) { screenAspect = 0.0; gameWidth = baseGameWidth; return true }
        val b = windowManager.currentWindowMetrics.bounds
        val aspect = maxOf(b.width(), b.height()).toDouble() /
            minOf(b.width(), b.height()).coerceAtLeast(1)
        if (aspect <= 1.7877777777777777) return false   // a little above 16:9
        screenAspect = aspect
        gameWidth = wideWidth(gameHeight, aspect)
        return true
    }

    /// Live widescreen toggle (settings panel): resizes the surface and tells the native side.
    private fun applyWidescreen(on: Boolean): Boolean {
        if (!setWideSize(on)) {
            Toast.makeText(this, tr(
                "The screen is not wider than 16:9: nothing to change",
                "Экран не шире 16:9: менять нечего"), Toast.LENGTH_SHORT).show()
            return false
        }
        surfaceView.setAspect(gameWidth, gameHeight)
        surfaceView.holder.setFixedSize(gameWidth, gameHeight)
        QuaneDexJni.nativeSetDisplaySize(gameWidth, gameHeight)
        return true
    }

    /// HUD mode: 0 off, 1 fps, 2 + temperatures and load, 3 + recent log lines (always 3 for
    /// the PSO warm-up run).
    private val hudMode: Int get() = if (psoWarmupOnly) LiveSettings.HUD_FULL_LOG else live.hudMode
    private var psoWarmupOnly = false

    private fun applyHudMode() {
        val mode = hudMode
        hudBox.visibility = if (mode == LiveSettings.HUD_OFF) View.GONE else View.VISIBLE
        val full = if (mode >= LiveSettings.HUD_FULL) View.VISIBLE else View.GONE
        loadText.visibility = full
        val log = if (mode == LiveSettings.HUD_FULL_LOG) View.VISIBLE else View.GONE
        for (row in logRows) row.visibility = log
    }

    private fun showShaderStubs(count: Long) {
        if (count <= 0) return
        stubText.text = tr(
            "⚠ Shaders stubbed after GPU faults: $count — the picture is incomplete (reset: launcher → Game graphics)",
            "⚠ Шейдеров-заглушек после сбоев GPU: $count — картинка неполная (сброс: лаунчер → Графика игры)")
        stubText.visibility = View.VISIBLE
        if (!stubToastShown) {
            stubToastShown = true
            Toast.makeText(this, tr(
                "Shaders disabled after GPU faults: $count — the picture is incomplete. Reset: launcher → \"Game graphics\".",
                "Отключено шейдеров после сбоев GPU: $count — картинка неполная. Сброс: лаунчер → «Графика игры»."
            ), Toast.LENGTH_LONG).show()
        }
    }

    /// KGSL's own GPU-busy percentage (0..100), or null when no node is readable on this phone;
    /// then the caller falls back to the queue-busy delta and this is not tried again.
    private fun readKgslBusy(): Int? {
        if (!kgslReadable) return null
        val paths = arrayOf(
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load")
        for (path in paths) {
            try {
                val v = File(path).readText().trim().removeSuffix("%").trim().toIntOrNull()
                if (v != null) return v.coerceIn(0, 100)
            } catch (_: Exception) {}
        }
        kgslReadable = false
        return null
    }

    /** Picks the CPU and GPU temperature zones by their type names, drops implausible readings,
     *  falls back to a KGSL node for the GPU, and logs the choice. */
    private fun findTempZones() {
        data class Zone(val type: String, val file: File, val c: Double)
        val cpu = ArrayList<Zone>()
        val gpu = ArrayList<Zone>()
        // Zones found but not watched, with the reason, for the discovery log line.
        val left = ArrayList<String>()
        val fmt: (Double) -> String = { c -> String.format(Locale.US, "", c) }
        try {
            File("/sys/class/thermal").listFiles()?.sortedBy { it.name }?.forEach { zone ->
                if (!zone.name.startsWith("thermal_zone")) return@forEach
                val type = try {
                    File(zone, "type").readText().trim().lowercase(Locale.US)
                } catch (_: Exception) { return@forEach }
                val temp = File(zone, "temp")
                val c = readTempC(temp) ?: return@forEach
                val list = when {
                    type.contains("cpu") || type == "" || type == "mid" || type == "little" -> cpu
                    type.contains("gpu") || type == "" -> gpu
                    else -> return@forEach
                }
                if (NOT_A_SENSOR.any { type.contains(it) }) {
                    left.add("$type ${fmt(c)} (name: not a sensor)")
                } else {
                    list.add(Zone(type, temp, c))
                }
            }
        } catch (_: Exception) { /* thermal class not readable */ }
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val battTenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        val batt = if (battTenths != Int.MIN_VALUE) battTenths / 10.0 else null
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val cool = pm.currentThermalStatus <= PowerManager.THERMAL_STATUS_LIGHT

        // Drops zones far above the median of their group, or too hot for a cool phone.
        fun plausible(list: ArrayList<Zone>): List<File> {
            val sorted = list.map { it.c }.sorted()
            val median = if (sorted.isEmpty()) 0.0 else sorted[sorted.size / 2]
            return list.filter { z ->
                val why = when {
                    list.size >= 3 && z.c > median + 25.0 ->
                        "far above the other sensors of its kind (middle ${fmt(median)})"
                    cool && z.c >= 95.0 && batt != null && batt < 40.0 && z.c > batt + 55.0 ->
                        "too hot for a cool phone (battery ${fmt(batt)})"
                    else -> null
                }
                if (why != null) left.add("${z.type} ${fmt(z.c)} ($why)")
                why == null
            }.map { it.file }
        }

        fun names(list: ArrayList<Zone>, kept: List<File>): String =
            list.filter { kept.contains(it.file) }
                .joinToString(", ") { "${it.type} ${fmt(it.c)}" }
                .ifEmpty { "none" }

        val cpuFiles = plausible(cpu)
        val gpuFiles = plausible(gpu).toMutableList()
        // KGSL GPU temperature as the fallback when no GPU zone is left.
        val kgsl = File("")
        val kgslC = if (gpuFiles.isEmpty()) readTempC(kgsl) else null
        if (kgslC != null) gpuFiles.add(kgsl)
        cpuTempZones = cpuFiles
        gpuTempZones = gpuFiles
        QuaneDexJni.nativeLogLine("Temperature sensors: CPU = max of ${cpuFiles.size} (${names(cpu, cpuFiles)}) | " +
            "GPU = max of ${gpuFiles.size} (${if (kgslC != null) fmt(kgslC) else names(gpu, gpuFiles)})" +
            if (left.isNotEmpty()) " | left out: ${left.joinToString(", ")}" else "")
    }

    /** Start-of-session facts worth one log line: the launcher's pre-launch file check, and how
     *  the previous game process ended. Best-effort: the system may keep no record. */
    private fun logStartFacts() {
        intent.getStringExtra(EXTRA_FILES_CHECK)?.takeIf { it.isNotEmpty() }?.let {
            QuaneDexJni.nativeLogLine("Launcher file check before this start: $it")
        }
        try {
            val me = android.os.Process.myPid()
            val prev = activityManager.getHistoricalProcessExitReasons(packageName, 0, 16)
                .firstOrNull { it.processName.endsWith(":game") && it.pid != me }
            if (prev == null) QuaneDexJni.nativeLogLine("Previous game process: no exit record kept by the system")
            else {
                val reason = when (prev.reason) {
                    android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY (low memory killer)"
                    android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
                    android.app.ApplicationExitInfo.REASON_CRASH -> "CRASH (Java)"
                    android.app.ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED (killed by a signal)"
                    android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF (the process called exit)"
                    android.app.ApplicationExitInfo.REASON_ANR -> ""
                    android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
                    android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
                    android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
                    android.app.ApplicationExitInfo.REASON_OTHER -> "OTHER"
                    android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
                    android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
                    android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
                    else -> "reason ${prev.reason}"
                }
                val at = java.text.SimpleDateFormat("", Locale.US)
                    .format(java.util.Date(prev.timestamp))
                QuaneDexJni.nativeLogLine("Previous game process (pid ${prev.pid}) ended at $at: $reason, " +
                    "status ${prev.status} (for SIGNALED / CRASH_NATIVE the signal number), " +
                    "importance ${prev.importance}" +
                    "" + prev.rss / 1024 + "" + prev.pss / 1024 + "" +
                    (prev.description?.let { " | $it" } ?: ""))
            }
        } catch (e: Exception) {
            QuaneDexJni.nativeLogLine("Previous game process: exit record not readable ($e)")
        }
    }

    /** °C from one thermal reading: millidegrees, or whole degrees for small values;
     *  readings outside -40..150 °C are dropped. */
    private fun readTempC(f: File): Double? = try {
        val raw = f.readText().trim().toLong()
        val c = if (raw <= 1000 && raw >= -1000) raw.toDouble() else raw / 1000.0
        if (c > -40 && c < 150) c else null
    } catch (_: Exception) { null }

    private fun maxTempC(zones: List<File>?): Double? =
        zones?.mapNotNull { readTempC(it) }?.maxOrNull()

    /// HUD color for a temperature: green, yellow, orange, red; the battery has its own lower scale.
    private fun tempColor(c: Double, battery: Boolean): Int {
        val (warm, hot, crit) = if (battery) Triple(38.0, 42.0, 45.0)
                                  else Triple(70.0, 85.0, 95.0)
        return when { c >= crit -> 0xFFFF4A5A.toInt(); c >= hot -> 0xFFFF9F1C.toInt()
                       c >= warm -> Cyber.YELLOW; else -> 0xFF9CFF57.toInt() }
    }

    /** Temperature part of the HUD, plus log lines when the battery state or the thermal status
     *  changes. */
    private fun updateTemps() {
        if (cpuTempZones == null) { findTempZones(); logStartFacts() }
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val battTenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        val cpu = maxTempC(cpuTempZones); val gpu = maxTempC(gpuTempZones)
        val batt = if (battTenths != Int.MIN_VALUE) battTenths / 10.0 else null
        val sb = SpannableStringBuilder()
        fun add(label: String, c: Double?, isBattery: Boolean) {
            sb.append(if (sb.isEmpty()) "  " else " ").append(label).append(' ')
            if (c == null) { sb.append(""); return }
            val s = sb.length
            sb.append(String.format(Locale.US, "", c))
            sb.setSpan(ForegroundColorSpan(tempColor(c, isBattery)), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        add("CPU", cpu, false); add("GPU", gpu, false); add(tr("", ""), batt, true)
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        val plugged = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val saver = pm.isPowerSaveMode
        if (pct in 0..15 && !plugged) {
            val start = sb.length
            sb.append(" $pct%")
            sb.setSpan(ForegroundColorSpan(0xFFFF4A5A.toInt()), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tempsText = sb
        // Battery state is logged only when its bucket, charging or power saver changes.
        val bucket = if (pct < 0) -1 else when { pct > 20 -> 100; pct > 15 -> 20; pct > 10 -> 15; pct > 5 -> 10; else -> 5 }
        val key = "$bucket/$plugged/$saver"
        if (key != lastBatteryKey) {
            QuaneDexJni.nativeLogLine("Battery: ${if (pct >= 0) "$pct %" else "?"}, " +
                "${if (plugged) "charging" else "not charging"}, power saver ${if (saver) "" else "off"}" +
                if (pct in 0..15 && !plugged) " - LOW: the phone may lower GPU / CPU clocks to protect the battery (fps drops with no thermal status)" else "")
            lastBatteryKey = key
        }
        val status = pm.currentThermalStatus
        if (status != lastThermalStatus) {
            val name = when (status) {
                PowerManager.THERMAL_STATUS_NONE -> "none"
                PowerManager.THERMAL_STATUS_LIGHT -> "light"
                PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
                PowerManager.THERMAL_STATUS_SEVERE -> "severe"
                PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
                PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
                else -> "shutdown"
            }
            fun f(c: Double?) = c?.let { String.format(Locale.US, "", it) } ?: "-"
            val s = if (lastThermalStatus < 0) "at start" else "changed"
            QuaneDexJni.nativeLogLine("Thermal status $s: $name (CPU ${f(cpu)} C, GPU ${f(gpu)} C, battery ${f(batt)}")
            lastThermalStatus = status
        }
    }

    /** Resident size of this process in bytes from /proc/self/statm, 0 if unreadable. */
    private fun readProcessRss(): Long = try {
        val pages = File("/proc/self/statm").readText().trim().split(' ')[1].toLong()
        pages * Os.sysconf(OsConstants._SC_PAGESIZE)
    } catch (_: Exception) { 0L }

    /** CPU / GPU / RAM line of the running game. GPU = the KGSL busy percentage when readable,
     *  else the engine's GPU busy share of wall time. */
    private fun updateLoadLine() {
        val now = SystemClock.elapsedRealtime()
        val cpuMs = android.os.Process.getElapsedCpuTime()
        val gpuBusyNs = perfStats[3]
        val gpuQueueNs = perfStats[6]
        val dtMs = now - lastLoadWallMs
        if (lastLoadWallMs != 0L && dtMs > 0) {
            val cpuPct = ((cpuMs - lastCpuMs) * 100 / (cores * dtMs)).coerceIn(0L, 100L)
            val coresBusy = (cpuMs - lastCpuMs).toDouble() / dtMs
            val kgsl = readKgslBusy()
            var busyNs = gpuBusyNs - lastGpuBusyNs
            if (!perfDiag || busyNs <= 0) busyNs = gpuQueueNs - lastGpuQueueNs
            val gpuPct = kgsl?.toLong() ?: (busyNs / 10000 / dtMs).coerceIn(0L, 100L)
            val gpuStr = "$gpuPct%"
            activityManager.getMemoryInfo(memInfo)
            val usedB = memInfo.totalMem - memInfo.availMem
            val ramPct = if (memInfo.totalMem > 0) usedB * 100 / memInfo.totalMem else 0L
            val gb = 1073741824.0
            loadText.text = String.format(Locale.US,
                tr("Game CPU: %d%% (%.1f cores) | GPU: %s | RAM: %d%% (%.1f/%.1f GB, game %.1f GB)",
                   "CPU игры: %d%% (%.1f ядра) | GPU: %s | ОЗУ: %d%% (%.1f/%.1f ГБ, игра %.1f ГБ)"),
                cpuPct, coresBusy, gpuStr, ramPct, usedB / gb, memInfo.totalMem / gb, readProcessRss() / gb)
        }
        lastLoadWallMs = now
        lastCpuMs = cpuMs
        lastGpuBusyNs = gpuBusyNs
        lastGpuQueueNs = gpuQueueNs
    }

    /** Tells the system game manager whether the game is loading or playing; logs the game mode once. */
    private fun reportGameState(loading: Boolean) {
        try {
            val gm = getSystemService(GameManager::class.java) ?: return
            if (!gameModeLogged) {
                gameModeLogged = true
                val m = gm.gameMode
                val mode = when (m) {
                    0 -> "UNSUPPORTED (the system has no game mode for this app)"
                    1 -> "STANDARD"
                    2 -> "PERFORMANCE"
                    3 -> "BATTERY"
                    4 -> "CUSTOM"
                    else -> "mode $m"
                }
                QuaneDexJni.nativeLogLine("Android game mode: $mode" +
                    " (chosen by the player in the system's game dashboard / the vendor's game space; this app declares performance and battery modes)")
            }
            if (Build.VERSION.SDK_INT >= 33) {
                gm.setGameState(GameState(loading,
                    if (loading) GameState.MODE_NONE else GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE))
            }
        } catch (e: Exception) {
            QuaneDexJni.nativeLogLine("Android game mode: not available ($e)")
        }
    }

    /**
     * Startup note: shows the engine's startup stage and progress until the first frame, then
     * hides. Also reports loading / playing to the system game manager.
     */
    private val startupProgress = IntArray(3)
    private fun updateStartupNote(frames: Long) {
        if (startupText.visibility != View.VISIBLE) return
        if (frames > 0) {
            startupText.visibility = View.GONE
            reportGameState(false)
            return
        }
        if (startupSinceMs == 0L) {
            startupSinceMs = SystemClock.elapsedRealtime()
            reportGameState(true)
        }
        val secs = (SystemClock.elapsedRealtime() - startupSinceMs) / 1000
        QuaneDexJni.nativeGetStartupProgress(startupProgress)
        val phase = startupProgress[0]; val done = startupProgress[1]; val total = startupProgress[2]
        val pct = if (total > 0) " ${done * 100L / total} %" else ""
        startupText.text = when (phase) {
            1 -> tr("Shader warm-up: preparing $done / $total$pct\nnot frozen: the driver is compiling ahead of time",
                    "Прогрев шейдеров: подготовка $done / $total$pct\nэто не зависание — драйвер компилирует заранее")
            2 -> tr("Shader warm-up: compiling $done / $total$pct\nnot frozen: the game will run without stutter afterwards",
                    "Прогрев шейдеров: компиляция $done / $total$pct\nэто не зависание — потом игра пойдёт без рывков")
            3 -> tr("Loading the game into memory…", "Загрузка игры в память…")
            4 -> tr("The game is starting… ${secs}", "Игра запускается… ${secs}")
            else -> tr("Starting… ${secs}", "Запуск… ${secs}")
        }
    }

    /** Sends the display's refresh rate to the native side when it moves by 0.5 Hz or more. */
    private fun checkDisplayRate() {
        val hz = display?.refreshRate ?: return
        if (hz < 24f || hz > 480f) return
        if (abs(hz - sentDisplayHz) < 0.5f) return
        sentDisplayHz = hz
        QuaneDexJni.nativeSetDisplayRate(hz)
    }

    /** Asks for the fastest display mode at the current resolution and votes the game surface
     *  for its rate. */
    private fun updatePreferredDisplayMode() {
        if (psoWarmupOnly || gameReturned) return
        val d = display ?: return
        val cur = d.mode
        val sameSize = d.supportedModes.filter {
            it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight
        }
        val fastest = sameSize.maxByOrNull { it.refreshRate } ?: return
        if (fastest.modeId != requestedModeId) {
            requestedModeId = fastest.modeId
            val lp = window.attributes
            lp.preferredDisplayModeId = fastest.modeId
            window.attributes = lp
            val rates = sameSize.map { String.format(Locale.US, "", it.refreshRate) }
                .distinct().joinToString(" / ")
            QuaneDexJni.nativeLogLine(String.format(Locale.US,
                "Display mode: the game runs at the fastest mode %d (%.0f Hz, %dx%d; modes at this size: %s Hz; now %.0f Hz), the game's surface votes for the same rate - the system may keep a lower rate (refresh-rate setting, battery saver, heat)",
                fastest.modeId, fastest.refreshRate, cur.physicalWidth, cur.physicalHeight, rates, d.refreshRate))
        }
        voteSurfaceFrameRate(fastest.refreshRate)
    }

    /** Votes the game surface's frame rate once per surface and rate. */
    private fun voteSurfaceFrameRate(hz: Float) {
        if (!::surfaceView.isInitialized) return
        val surface = surfaceView.holder.surface
        if (!surface.isValid) return
        if (surface === votedSurface && hz == votedSurfaceHz) return
        try {
            surface.setFrameRate(hz, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                Surface.CHANGE_FRAME_RATE_ALWAYS)
            votedSurface = surface; votedSurfaceHz = hz
        } catch (e: Exception) {
            // Latched anyway so a failing vote is not retried and logged every tick.
            votedSurface = surface; votedSurfaceHz = hz
            QuaneDexJni.nativeLogLine("Display mode: the surface's frame-rate vote failed: $e")
        }
    }

    private fun showRecentLog() {
        val tail = QuaneDexJni.nativeGetRecentLog(LOG_ROWS).split('\n')
        repeat(LOG_ROWS) { row ->
            val i = row - (LOG_ROWS - tail.size)
            logRows[row].text = if (i >= 0) tail[i] else ""
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        votedSurface = null   // a new surface needs its own frame-rate vote
        if (launched) {
            // Re-entering an already-running game: hand the new surface over, never start again.
            QuaneDexJni.nativeSurfaceAvailable(holder.surface)
            perfHandler.removeCallbacks(perfUpdater)
            perfHandler.postDelayed(perfUpdater, 250)
            return
        }
        launched = true
        val width = gameWidth
        val height = gameHeight
        val gameRoot = intent.getStringExtra(EXTRA_GAME_ROOT) ?: LogStorage.DEFAULT_GAME_ROOT
        val dataDir = intent.getStringExtra(EXTRA_DATA_DIR) ?: File(filesDir, "cp2077_data").absolutePath
        val logPath = intent.getStringExtra(EXTRA_LOG_PATH) ?: ""
        val alarmSec = intent.getIntExtra(EXTRA_ALARM_SEC, 15)
        val debugLog = intent.getBooleanExtra(EXTRA_DEBUG_LOG, false)
        val shaderDebug = intent.getBooleanExtra(EXTRA_SHADER_DEBUG, false)
        val vkDriverDir = intent.getStringExtra(EXTRA_VK_DRIVER_DIR) ?: ""
        val vkDriverLib = intent.getStringExtra(EXTRA_VK_DRIVER_LIB) ?: ""
        val tuDebug = intent.getStringExtra(EXTRA_TU_DEBUG) ?: ""
        val tuAutotune = intent.getStringExtra(EXTRA_TU_AUTOTUNE) ?: ""
        val ir3Debug = intent.getStringExtra(EXTRA_IR3_DEBUG) ?: ""
        val gpuTurbo = intent.getIntExtra(EXTRA_GPU_TURBO, 0)
        val psoWarmup = intent.getBooleanExtra(EXTRA_PSO_WARMUP, true)
        val gpuBreadcrumbs = !psoWarmupOnly && intent.getBooleanExtra(EXTRA_GPU_BREADCRUMBS, false)
        val lsfgDll = if (psoWarmupOnly) "" else intent.getStringExtra(EXTRA_LSFG_DLL) ?: ""
        val displayHz = display?.refreshRate?.takeIf { it in 24.0f..480.0f } ?: 60f
        sentDisplayHz = displayHz
        QuaneDexJni.nativeSetFpsLimit(
            if (psoWarmupOnly) 0 else live.fpsLimit)
        QuaneDexJni.nativeSetLowLatency(!psoWarmupOnly && live.lowLatency)
        QuaneDexJni.nativeSetPresentUnlocked(!psoWarmupOnly && live.unlockRefresh)
        QuaneDexJni.nativeSetGameFg(live.gameFgEngine)
        QuaneDexJni.nativeSetMtlfxUpscaler(live.mtlfxUpscaler)
        QuaneDexJni.nativeSetAdpf(if (psoWarmupOnly) 0 else live.adpf)
        QuaneDexJni.nativeSetReportedMemoryMb(intent.getIntExtra(EXTRA_GAME_RAM_MB, 0))
        if (live.cpuMask != 0L)
            QuaneDexJni.nativeSetCpuAffinity(live.effectiveCpuMask())
        QuaneDexJni.nativeSetSocName(SocNames.brand())
        perfHandler.postDelayed(perfUpdater, 250)
        // Keep-alive service covers the game run, never the PSO warm-up run.
        if (!psoWarmupOnly) GameKeepAliveService.start(this)
        val thread = Thread({
            val surface = holder.surface
            val frameGen = live.frameGen
            val fgFlow = live.fgFlow
            val code = QuaneDexJni.nativeRunGame(
                surface, width, height, gameRoot, dataDir, logPath, alarmSec,
                debugLog, shaderDebug, psoWarmupOnly,
                vkDriverDir, vkDriverLib, tuDebug, gpuTurbo, psoWarmup,
                perfDiag, tuAutotune, ir3Debug, lsfgDll, frameGen, fgFlow,
                live.fgPerformance, displayHz, abFlags, gpuBreadcrumbs)
            gameReturned = true   // the native loop is gone — no callback may call in from here
            runOnUiThread {
                if (psoWarmupOnly) {
                    launched = false
                    showRecentLog()
                    overlayText.text = tr(
                        if (code == 0) "PSO compilation finished" else "PSO compilation: error ($code)",
                        if (code == 0) "Компиляция PSO завершена" else "Компиляция PSO: ошибка ($code)")
                    // Leave the result on screen for a moment before ending the process.
                    perfHandler.postDelayed({ finish(); android.os.Process.killProcess(android.os.Process.myPid()) }, 4000)
                } else {
                    overlayText.text = tr("Exited with code $code — the log is saved.", "Завершено с кодом: $code — лог сохранён.")
                    GameKeepAliveService.stop(this)
                    finish()
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
        }, "QuaneDexGame")
        thread.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Only a real size change of a running game's surface is passed on.
        if (launched && lastSurfaceW != 0 && (width != lastSurfaceW || height != lastSurfaceH)) {
            QuaneDexJni.nativeSurfaceResized(width, height)
        }
        lastSurfaceW = width
        lastSurfaceH = height
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (launched && !gameReturned) QuaneDexJni.nativeSurfaceLost()
    }

    /** Leaving the game: release held touch / controller input, save an open layout edit, and
     *  tell the native side it lost focus. */
    override fun onPause() {
        super.onPause()
        if (::gamepadView.isInitialized) gamepadView.reset()
        if (::touchView.isInitialized) touchView.reset()
        if (::editorBar.isInitialized && editorBar.isShown) controlLayout.save(this)
        if (launched) physicalPad.reset()
        if (launched) QuaneDexJni.nativeSetAppFocused(false)
    }

    override fun onResume() {
        super.onResume()
        if (launched) QuaneDexJni.nativeSetAppFocused(true)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (launched) QuaneDexJni.nativeTrimMemory(level)
    }

    // ───────────────────── on-device controls + settings ─────────────────────

    private fun touchSchemeOn(): Boolean = live.controlScheme == LiveSettings.SCHEME_TOUCH

    private fun activeControls(): EditableControlsView =
        if (touchSchemeOn()) touchView else gamepadView

    /** Shows the selected control scheme and applies the pad settings; on-screen controls are
     *  disabled while a physical controller is connected. */
    private fun applyPadSettings() {
        val touch = touchSchemeOn()
        val shown = activeControls()
        val hidden: EditableControlsView = if (touch) gamepadView else touchView
        if (hidden.visibility == View.VISIBLE) hidden.reset()
        hidden.visibility = View.GONE
        shown.visibility = View.VISIBLE
        touchView.active = touch
        touchView.lookSens = live.lookSens
        val enabled = live.padEnabled && !physicalConnected
        gamepadView.controlsEnabled = enabled
        touchView.controlsEnabled = enabled
        val hideMs = live.padAutoHideSec * 1000L
        for (v in arrayOf<EditableControlsView>(gamepadView, touchView)) {
            v.autoHideMs = if (physicalConnected && hideMs == 0L) 3000L else hideMs
            v.baseAlpha = live.padOpacity / 100f
        }
    }

    private fun openSettings() {
        if (::editorBar.isInitialized && editorBar.isShown) finishLayoutEditor()
        gamepadView.reset()
        touchView.reset()
        settingsPanel.show()
    }

    /** Tears the game down and ends the process. A 6 s kill cap keeps a hung shutdown from
     *  trapping the player inside the game. */
    private fun quitGame() {
        if (quitting) return
        quitting = true
        overlayText.text = tr("Quitting: saving the shader cache and the log…", "Выход: сохраняю кэш шейдеров и лог…")
        perfHandler.postDelayed({ android.os.Process.killProcess(android.os.Process.myPid()) }, 6000)
        Thread({
            try { if (launched && !gameReturned) QuaneDexJni.nativeShutdown() } catch (_: Throwable) {}
            GameKeepAliveService.stop(this)
            runOnUiThread { finish(); android.os.Process.killProcess(android.os.Process.myPid()) }
        }, "QuaneDexQuit").start()
    }

    /** Back closes the layout editor or the settings panel first; otherwise a second press
     *  within 2 s quits the game. */
    private fun handleBack() {
        if (::editorBar.isInitialized && editorBar.isShown) { finishLayoutEditor(); return }
        if (::settingsPanel.isInitialized && settingsPanel.isShown) { settingsPanel.hide(); return }
        val now = SystemClock.elapsedRealtime()
        if (now - lastBackMs >= 2000) { lastBackMs = now
            Toast.makeText(this, tr("Press Back again to quit the game", "Нажмите «Назад» ещё раз, чтобы выйти из игры"),
                Toast.LENGTH_SHORT).show(); return }
        quitGame()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { handleBack() }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) { handleBack(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /** Opens the on-screen editor for the active control scheme. */
    private fun startLayoutEditor() {
        settingsPanel.hide()
        val v = activeControls()
        v.controlsEnabled = true   // editable even while a physical controller hides the controls
        v.editing = true
        editorBar.show(v, tr(if (touchSchemeOn()) "TOUCH" else "GAMEPAD",
                             if (touchSchemeOn()) "" else ""))
    }

    /// Closes the editor, saves the layout and re-applies the pad settings.
    private fun finishLayoutEditor() {
        if (!editorBar.isShown) return
        editorBar.hide()
        gamepadView.editing = false; touchView.editing = false
        controlLayout.save(this); applyPadSettings()
    }

    // ───────────────────── physical controller ─────────────────────

    /** Logs the controller report when it changes, switches the on-screen controls off while a
     *  controller is connected, and announces connect / disconnect when asked. */
    private fun refreshControllers(announce: Boolean) {
        val report = PhysicalGamepad.report()
        if (report != lastControllerReport) {
            lastControllerReport = report
            QuaneDexJni.nativeLogLine(report)
        }
        val names = PhysicalGamepad.connected()
        val now = names.isNotEmpty()
        val changed = now != physicalConnected || names != physicalNames
        physicalNames = names
        if (now != physicalConnected) {
            physicalConnected = now
            if (now) { gamepadView.reset(); touchView.reset() } else physicalPad.reset()
            applyPadSettings()
        }
        if (announce && changed) {
            Toast.makeText(this,
                if (now) tr("Controller: ${names.joinToString()} — touch controls hidden",
                            "Контроллер: ${names.joinToString()} — сенсорное управление скрыто")
                else tr("Controller disconnected — touch controls are back",
                        "Контроллер отключён — сенсорное управление возвращено"),
                Toast.LENGTH_SHORT).show()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (physicalPad.onKey(event)) true else super.dispatchKeyEvent(event)
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        if (physicalPad.onMotion(ev)) true else super.dispatchGenericMotionEvent(ev)

    override fun onDestroy() {
        (getSystemService(INPUT_SERVICE) as InputManager).unregisterInputDeviceListener(inputListener)
        perfHandler.removeCallbacks(perfUpdater)
        super.onDestroy()
    }

    // ───────────────────── SurfaceView that keeps the game's aspect ─────────────────────

    /** A SurfaceView that measures itself to the game's aspect ratio: the full width, or the
     *  full height when the full width would make it too tall. */
    private class AspectSurfaceView(
        ctx: android.content.Context, private var aw: Int, private var ah: Int,
    ) : SurfaceView(ctx) {
        /// Changes the aspect and lays the view out again.
        fun setAspect(w: Int, h: Int) {
            if (w == aw && h == ah) return
            aw = w; ah = h
            requestLayout()
        }
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = View.MeasureSpec.getSize(widthMeasureSpec)
            val h = View.MeasureSpec.getSize(heightMeasureSpec)
            if (w == 0 || h == 0) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return }
            var vw = w
            var vh = (w.toLong() * ah / aw).toInt() // width × render H/W aspect
            if (vh > h) { // too tall — fit to height instead
                vh = h
                vw = (h.toLong() * aw / ah).toInt()
            }
            setMeasuredDimension(vw, vh)
        }
    }

}

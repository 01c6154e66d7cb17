package com.quanedex.android

import android.view.Surface

/**
 * JNI bridge to the native engine in libquanedex.so.
 */
object QuaneDexJni {
    // Flag bits.
    const val AB_LEGACY_RECORDING_LOCK = 1 shl 0
    const val AB_LEGACY_DARWIN_SYNC = 1 shl 1
    const val AB_LEGACY_RECORD_PATHS = 1 shl 2
    const val AB_LEGACY_RWLOCK = 1 shl 3
    const val AB_LEGACY_OBJC = 1 shl 4
    const val AB_LEGACY_ADPF_MEASURE = 1 shl 5
    const val AB_LEGACY_RUNTIME_THREADS = 1 shl 6
    const val AB_LEGACY_SPATIAL_AUDIO = 1 shl 7
    const val AB_LEGACY_VK_DISPATCH = 1 shl 8
    const val AB_LEGACY_PRIVATE_MAPPED = 1 shl 9
    const val AB_LEGACY_ALLOCATION = 1 shl 10
    const val AB_LEGACY_MODULE_IDS = 1 shl 11
    const val EXP_BIG_CORE_AFFINITY = 1 shl 12
    const val EXP_STAGED_YIELD = 1 shl 13
    const val EXP_QCOM_UBO_CBUFFERS = 1 shl 14
    const val EXP_BC_DECODE = 1 shl 15
    /**
     * Bits 16-19 hold a 4-bit count from 0 to 15, not a single flag. For example, a count of 6 is
     * stored as 6 shl 16 = 0x60000.
     */
    const val EXP_CPU_COUNT_SHIFT = 16
    const val EXP_CPU_COUNT_MASK = 0xF shl EXP_CPU_COUNT_SHIFT
    /**
     * Single-bit flags resume at bit 20, above the count field. Every value must stay distinct so
     * the flags can be OR-ed into one Int.
     */
    const val EXP_NO_ROBUST_IMAGE = 1 shl 20
    const val EXP_RAM_8GB = 1 shl 21
    const val EXP_ARGS_RING_DELAY = 1 shl 22
    const val EXP_TURNIP_AUTO = 1 shl 23

    /**
     * Runs on first access to the object, so the library is loaded before any external call. Const
     * values are inlined where used, so reading them never loads it. A missing library makes this
     * init throw.
     */
    init { System.loadLibrary("quanedex") }

    /**
     * Start the engine bound to an Android Surface.
     */
    @JvmStatic
    external fun nativeRunGame(
        surface: Surface,
        width: Int,
        height: Int,
        gameRoot: String,
        dataDir: String,
        logPath: String,
        alarmSeconds: Int,
        debugLog: Boolean,
        shaderDebug: Boolean,
        psoWarmupOnly: Boolean,
        vkDriverDir: String,
        vkDriverLib: String,
        tuDebug: String,
        gpuTurbo: Int,
        psoWarmup: Boolean,
        perfDiagnostics: Boolean,
        tuAutotuneAlgo: String,
        ir3ShaderDebug: String,
        lsfgDll: String,
        frameGen: Int,
        fgFlowPercent: Int,
        fgPerformance: Boolean,
        displayHz: Float,
        abFlags: Int,
        gpuBreadcrumbs: Boolean,
    ): Int

    /** Input forwarding into the running engine. */
    @JvmStatic external fun nativeMouseMove(dx: Float, dy: Float)
    @JvmStatic external fun nativeMouseButton(button: Int, down: Boolean)
    /**
     * Key codes are macOS virtual key codes, as listed in MacKeys, not Android key codes.
     */
    @JvmStatic external fun nativeKey(macKeyCode: Int, down: Boolean)
    /** Absolute normalized mouse position. */
    @JvmStatic external fun nativeMouseMoveTo(nx: Float, ny: Float)
    /** Scroll wheel deltas. */
    @JvmStatic external fun nativeMouseScroll(dx: Float, dy: Float)
    /** Current cursor mode. */
    @JvmStatic external fun nativeGetCursorMode(): Int

    /** Low latency toggle. */
    @JvmStatic external fun nativeSetLowLatency(on: Boolean)
    /** Applies a CPU affinity mask to the native threads. */
    @JvmStatic external fun nativeSetCpuAffinity(mask: Long): Int
    /** Frame-rate cap. */
    @JvmStatic external fun nativeSetFpsLimit(fps: Int)
    @JvmStatic external fun nativeSetPresentUnlocked(on: Boolean)
    /** Reports whether the app is in the foreground. */
    @JvmStatic external fun nativeSetAppFocused(focused: Boolean)
    /** ADPF mode. */
    @JvmStatic external fun nativeSetAdpf(mode: Int)
    /** Display size (width,height). */
    @JvmStatic external fun nativeSetDisplaySize(width: Int, height: Int)
    /** Display refresh rate in Hz. */
    @JvmStatic external fun nativeSetDisplayRate(hz: Float)
    /** Memory size reported to the game, in MB. */
    @JvmStatic external fun nativeSetReportedMemoryMb(mb: Int)
    /** GPU turbo mode. */
    @JvmStatic external fun nativeSetGpuTurbo(mode: Int): Boolean
    /** Fills [out] with startup progress. */
    external fun nativeGetStartupProgress(out: IntArray?)
    /** Forwards a memory trim level. */
    @JvmStatic external fun nativeTrimMemory(level: Int)
    /** Frame generation settings. */
    @JvmStatic external fun nativeSetFrameGen(multiplier: Int, flowPercent: Int, performance: Boolean)
    /** Selects the in-game frame generation engine. */
    @JvmStatic external fun nativeSetGameFg(engine: Int)
    external fun nativeGameVarsReady(): Boolean
    /**
     * Returns a Boolean and writes its result into out.
     */
    external fun nativeGameVarGet(group: String, name: String, type: Int, out: FloatArray): Boolean
    external fun nativeGameVarSet(group: String, name: String, type: Int, mode: Int, value: Float): Boolean
    external fun nativeGameVarReset(group: String, name: String): Boolean
    @JvmStatic external fun nativeGetPerfStats(outStats: LongArray?)
    /** Frame generation status text. */
    @JvmStatic external fun nativeGetFrameGenStatus(): String
    /** MetalFX upscaler selection. */
    @JvmStatic external fun nativeSetMtlfxUpscaler(impl: Int)
    @JvmStatic external fun nativeGetMtlfxState(out: IntArray?)
    /** In-game frame generation status text. */
    @JvmStatic external fun nativeGetGameFgStatus(): String
    /** Gamepad buttons and axes. */
    @JvmStatic external fun nativeSetGamepadState(buttons: Int, lx: Float, ly: Float, rx: Float, ry: Float, lt: Float, rt: Float)
    /** Shuts the engine down. */
    @JvmStatic external fun nativeShutdown()
    @JvmStatic external fun nativeGetRecentLog(maxLines: Int): String
    /** SoC name override. */
    @JvmStatic external fun nativeSetSocName(name: String)
    /** Writes a line to the native log. */
    external fun nativeLogLine(text: String)

    /**
     * Surface lifecycle events are forwarded to the running engine.
     */
    @JvmStatic external fun nativeSurfaceAvailable(surface: Surface)
    @JvmStatic external fun nativeSurfaceResized(width: Int, height: Int)
    @JvmStatic external fun nativeSurfaceLost()
}

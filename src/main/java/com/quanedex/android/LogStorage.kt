package com.quanedex.android

import android.content.Context
import android.os.Environment

import java.io.File

internal object LogStorage {
    /**
     * L10n shares this preferences file.
     */
    const val PREFS_NAME = "quanedex_prefs"
    const val KEY_GAME_ROOT = "game_root"
    const val KEY_LOG_DIR = "log_dir"
    const val KEY_LAST_LOG = "last_log_path"

    // Persisted launch settings.
    const val KEY_GAME_RAM_MB = "game_ram_mb"
    const val KEY_RENDER_HEIGHT = "render_height"
    const val KEY_WIDESCREEN = "widescreen"
    const val KEY_DEBUG_LOG = "debug_log"
    const val KEY_ALARM_SEC = "alarm_sec"
    const val KEY_DEBUG_MODE = "debug_mode"
    const val KEY_SHADER_DEBUG = "shader_debug"
    const val KEY_PSO_WARMUP = "pso_warmup"
    const val KEY_VK_DRIVER = "vk_driver_id"
    const val KEY_TU_AUTOTUNE = "tu_autotune_algo"
    const val KEY_TU_DEBUG = "tu_debug_flags"
    // Extra TU_DEBUG flags.
    const val KEY_TU_DEBUG_EXTRA = "tu_debug_extra"
    const val KEY_IR3_DEBUG = "ir3_shader_debug"
    const val KEY_PERF_DIAG = "perf_diagnostics"
    const val KEY_AB_FLAGS = "ab_flags"
    const val KEY_GPU_BREADCRUMBS = "gpu_breadcrumbs"
    const val KEY_GPU_TURBO = "gpu_turbo"
    // Number of HUD log rows.
    const val KEY_HUD_LOG = "hud_log_rows"

    const val DEFAULT_GAME_ROOT = "/sdcard/quanedex-android/game"
    const val LOG_SUBDIR = "logs"

    fun gameRoot(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null, empty or whitespace-only value falls back to DEFAULT_GAME_ROOT. Other values are
        // trimmed.
        return prefs.getString(KEY_GAME_ROOT, null)?.trim().orEmpty().ifEmpty { DEFAULT_GAME_ROOT }
    }

    fun getLogsDir(ctx: Context): File {
        // With all-files access and a game root that contains the app bundle, logs go
        // next to the game; otherwise into the app's own storage.
        val root = File(gameRoot(ctx))
        // Both all-files access and the app bundle directory are required. Otherwise logs go to
        // app storage.
        if (Environment.isExternalStorageManager() &&
            File(root, "Cyberpunk2077.app").isDirectory) {
            // If the directory cannot be created, control falls through to app storage.
            File(root, LOG_SUBDIR).also { it.mkdirs() }
                .takeIf { it.isDirectory }?.let { return it }
        }
        val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, LOG_SUBDIR)
        // mkdirs does nothing if the directory already exists.
        dir.mkdirs()
        return dir
    }
}

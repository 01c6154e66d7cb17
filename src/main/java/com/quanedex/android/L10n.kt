package com.quanedex.android

import android.content.Context

/**
 * Runtime EN/RU switch for the UI, persisted in SharedPreferences.
 */
object L10n {
    private const val KEY_LANGUAGE = "ui_language"

    /**
     * Volatile so that tr on any thread sees the latest choice.
     */
    @Volatile
    var russian = false
        private set

    /** Reads the persisted UI language choice. */
    fun load(ctx: Context) {
        // Any stored value other than "ru", including a missing one, means English.
        russian = ctx.getSharedPreferences(LogStorage.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, "en") == "ru"
    }

    /** Switches and persists the UI language. */
    fun setRussian(ctx: Context, ru: Boolean) {
        // The field is set before the asynchronous apply, so tr switches immediately.
        russian = ru
        ctx.getSharedPreferences(LogStorage.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, if (ru) "ru" else "en").apply()
    }
}

/** Pick the language side of an inline bilingual literal. */
fun tr(en: String, ru: String): String = if (L10n.russian) ru else en

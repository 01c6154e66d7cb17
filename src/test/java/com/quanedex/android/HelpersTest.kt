/*
 * Checks helpers that need no running game. These are the game-folder check with its log line and
 * report, the parsing of the driver debug flags, chip names taken from Build's SoC fields, and the
 * saved UI language that tr and the labels follow. Check results with problems are built by hand,
 * because an empty folder can't produce them.
 */
package com.quanedex.android

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild
import java.io.File

class HelpersTest : GameHarness() {
    @Test
    fun gameFolderCheckReportsAndLogsWhatItFound() {
        val root = File(app.cacheDir, "game").apply { mkdirs() }
        // An empty folder with no file list in the APK gives noList, and nothing is checked.
        val r = GameFiles.check(app, root)
        assertTrue(r.noList)
        assertEquals("no file list in the APK, nothing checked", GameFiles.logLine(r))
        assertEquals("Game folder: ${root.absolutePath}\nThe list of game files is missing from the app: nothing was checked.",
            GameFiles.report(r))

        // The executable has a size of 90 instead of 100. A size of -1, as in the archive problem
        // below, is what the report counts as missing.
        val exe = GameFiles.Problem(GameFiles.EXE, 100, 90)
        val other = GameFiles.Result(root.path, listOf(exe), emptyList(), true, 2, 200)
        // When only the executable's size differs, the result counts as another version. Adding a
        // missing archive, as in broken, makes it not.
        assertTrue(GameFiles.anotherVersion(other))
        val broken = GameFiles.Result(root.path, listOf(exe, GameFiles.Problem("archive/a.archive", 5, -1)),
            listOf("voice/lang_de_voice.archive"), false, 3, 300)
        assertFalse(GameFiles.anotherVersion(broken))
        // Broken has one missing file, one wrong size, the expansion not installed because of the
        // false flag, and one voice pack listed as not installed.
        assertTrue(GameFiles.logLine(broken).endsWith(": 1 missing, 1 wrong size, Phantom Liberty not installed " +
            "(archive/mac/ep1 missing), 1 voice packs not installed"))
        val report = GameFiles.report(broken)
        for (line in listOf("MISSING (1):", "    a.archive  (5)", "WRONG SIZE - copied incompletely or another version (1):",
                "Phantom Liberty (archive/mac/ep1) is not installed: the base game starts without it.",
                "  voice/lang_de_voice.archive")) assertTrue(line, report.lines().contains(line))
        assertTrue(report.contains("The game's executable has another size than the supported build."))
    }

    @Test
    fun driverDebugFlagsParseJoinAndLabel() {
        // Items are trimmed, and empty items and duplicates are dropped.
        assertEquals(setOf("a", "b"), TuDebugFlags.parse(" a,,b ,a"))
        // The chosen flags come first in a fixed order with "notaflag" dropped, then the other
        // flags from the text. "sysmem", given twice, and the repeated "foo" each appear once.
        assertEquals("sysmem,nolrz,foo", TuDebugFlags.join(setOf("nolrz", "sysmem", "notaflag"), "sysmem, foo,,foo"))
        assertEquals("", TuDebugFlags.join(emptySet(), " , "))
        assertEquals("default", TuDebugFlags.autotuneLabel(""))
        assertEquals("xyz", TuDebugFlags.autotuneLabel("xyz"))
        // Russian is switched on during the test; GameHarness sets English again before the next
        // test.
        L10n.setRussian(app, true)
        assertEquals("не задано", TuDebugFlags.ir3DebugLabel(""))
        assertEquals("Рендер / совместимость", TuDebugFlags.GROUPS[0].title)
    }

    @Test
    fun socNamesComeFromTheBuildsSocFields() {
        // A known model maps to a brand name, and display adds the model in brackets.
        ShadowBuild.setSystemOnChipModel("SM8650-AB")
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        assertEquals("Snapdragon 8 Gen 3", SocNames.brand())
        assertEquals("Snapdragon 8 Gen 3 (SM8650-AB)", SocNames.display())
        assertEquals("Qualcomm", SocNames.vendor)
        ShadowBuild.setSystemOnChipModel("MT6878")
        ShadowBuild.setSystemOnChipManufacturer("Mediatek")
        assertEquals("MediaTek MT6878", SocNames.display())
        // With the model "unknown", display falls back to the board name.
        ShadowBuild.setSystemOnChipModel("unknown")
        ShadowBuild.setBoard("taro")
        assertEquals("taro", SocNames.display())
    }

    @Test
    fun russianIsSavedReadBackAndTrFollowsIt() {
        val prefs = app.getSharedPreferences(LogStorage.PREFS_NAME, Context.MODE_PRIVATE)
        L10n.setRussian(app, true)
        assertEquals("ru", tr("en", "ru"))
        assertEquals("ru", prefs.getString("ui_language", null))
        // An unrecognised saved language falls back to English on load.
        prefs.edit().putString("ui_language", "de").commit()
        L10n.load(app)
        assertEquals("en", tr("en", "ru"))
        prefs.edit().putString("ui_language", "ru").commit()
        L10n.load(app)
        // Labels built through tr follow the language that was just loaded.
        assertEquals("ВЫКЛ", LiveSettings.HUD_LABELS[0])
    }
}

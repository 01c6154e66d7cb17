/*
 * Checks that LiveSettings and ControlLayout come back unchanged after a save and load through the
 * app's files. It also checks that load clamps out-of-range numbers, falls back to defaults for
 * unparsable ones and drops malformed entries. The bad input is written straight into
 * live_settings.properties and controls_layout.properties before loading.
 */
package com.quanedex.android

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SettingsPersistenceTest : GameHarness() {
    @Test
    fun liveSettingsSaveAndLoadAgain() {
        val s = LiveSettings().apply {
            fpsLimit = 45; hudMode = LiveSettings.HUD_FULL; controlScheme = LiveSettings.SCHEME_TOUCH; lookSens = 250
            frameGen = 3; fgFlow = 75; fgPerformance = false; gameFgEngine = LiveSettings.GAME_FG_LSFG; gpuTurbo = 1
            widescreen = true; padOpacity = 40; padAutoHideSec = 0; population = 35
            setGfxLevel(GameGraphics.group("aa")!!, 1)
        }
        s.save(app)
        val l = LiveSettings.load(app)
        // The expected list pins the stored values of the constants: HUD_FULL reads back as 2,
        // SCHEME_TOUCH as 1 and GAME_FG_LSFG as 3.
        assertEquals(listOf(45, 2, 1, 250, 3, 75, 3, 1, 40, 0, 35),
            listOf(l.fpsLimit, l.hudMode, l.controlScheme, l.lookSens, l.frameGen, l.fgFlow, l.gameFgEngine, l.gpuTurbo,
                l.padOpacity, l.padAutoHideSec, l.population))
        assertFalse(l.fgPerformance)
        assertTrue(l.widescreen)
        assertEquals(1, l.gfxLevel(GameGraphics.group("aa")!!))
        // After save, no live_settings.properties.tmp may remain in filesDir.
        assertFalse(File(app.filesDir, "live_settings.properties.tmp").exists())
    }

    @Test
    fun outOfRangeAndMalformedLiveSettingsFallBack() {
        app.getSharedPreferences("quanedex_prefs", Context.MODE_PRIVATE).edit().putBoolean("hud_log_rows", false).commit()
        File(app.filesDir, "live_settings.properties").writeText("""
            fps_limit=500
            gpu_turbo=true
            hud_mode=x
            look_sens=5
            pad_autohide_sec=7
            control_scheme=5
            frame_gen=4
            fg_flow=60
            game_fg_engine=2
            low_latency=TRUE
            mtlfx_upscaler=3
            cpu_mask=${1L shl 63}
            gfx.shadows=\u0412\u042b\u041a\u041b
            gfx.fog=BOGUS
            gfx_population=47
        """.trimIndent())
        val l = LiveSettings.load(app)
        // Traced per key: fps_limit 500 clamps to 120, look_sens 5 to 20, pad_autohide_sec 7 to 5,
        // fg_flow 60 to 50 and gfx_population 47 to 45. gpu_turbo=true yields 2 and hud_mode=x
        // yields HUD_FULL. control_scheme 5, frame_gen 4, game_fg_engine 2 and mtlfx_upscaler 3
        // all fall back to 0.
        assertEquals(listOf(120, 2, LiveSettings.HUD_FULL, 20, 5, 0, 0, 50, 0, 0, 45),
            listOf(l.fpsLimit, l.gpuTurbo, l.hudMode, l.lookSens, l.padAutoHideSec, l.controlScheme, l.frameGen, l.fgFlow,
                l.gameFgEngine, l.mtlfxUpscaler, l.population))
        // low_latency=TRUE is read as false, and a cpu_mask with only bit 63 set loads as 0.
        assertFalse(l.lowLatency)
        assertEquals(0L, l.cpuMask)
        // Only the shadows entry survives, as OFF; the fog level BOGUS is dropped.
        assertEquals(mapOf("shadows" to "OFF"), l.gfxLevels.toMap())
        File(app.filesDir, "live_settings.properties").writeText("fps_limit=3\ngpu_turbo=9\n")
        // Lower bounds: fps_limit 3 rises to 10, while gpu_turbo 9 falls back to 0 instead of
        // being clamped.
        LiveSettings.load(app).let { assertEquals(10, it.fpsLimit); assertEquals(0, it.gpuTurbo) }
    }

    @Test
    fun controlLayoutSavesLoadsAndDropsBadPlacements() {
        val layout = ControlLayout.load(app)
        layout["pad", "a"] = ControlLayout.Placement(1.5f, -0.2f, 9f)
        layout["pad2", "a"] = ControlLayout.Placement(0.25f, 0.75f, 1.2f)
        layout.save(app)
        val back = ControlLayout.load(app)
        // The round trip clamps the placement: x 1.5 to 1, y -0.2 to 0 and scale 9 to MAX_SCALE.
        assertEquals(ControlLayout.Placement(1f, 0f, ControlLayout.MAX_SCALE), back["pad", "a"])
        // resetScheme clears only the named scheme: pad then reports no changes, while pad2 keeps
        // its placement.
        back.resetScheme("pad")
        assertFalse(back.hasChanges("pad"))
        assertEquals(ControlLayout.Placement(0.25f, 0.75f, 1.2f), back["pad2", "a"])
        File(app.filesDir, "controls_layout.properties").writeText(
            "pad.a=NaN,0.5,1\npad.b=0.5,0.5\npad.x=2,-1,0.1\npad.y=0.5,oops,1\n")
        val read = ControlLayout.load(app)
        assertNull(read["pad", "a"]); assertNull(read["pad", "b"]); assertNull(read["pad", "y"])
        // Entries with NaN, a missing scale or an unparsable number are dropped; pad.x is kept but
        // clamped to 1, 0 and MIN_SCALE.
        assertEquals(ControlLayout.Placement(1f, 0f, ControlLayout.MIN_SCALE), read["pad", "x"])
    }
}

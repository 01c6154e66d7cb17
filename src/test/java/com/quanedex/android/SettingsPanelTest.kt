/*
 * Opens the in-game settings panel from the gear and checks that choices are saved in
 * LiveSettings, logged by the engine and shown on screen. It also checks the limits the panel
 * keeps: the ends of the FPS slider, the last enabled CPU core, widescreen on a screen no wider
 * than 16:9, and graphics choices made before the game's variables are ready. Buttons are found by
 * their shown text. choose() searches only the row after a title, because labels such as ON and
 * OFF repeat across rows.
 */
package com.quanedex.android

import android.view.ViewGroup
import android.widget.TextView
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class SettingsPanelTest : GameHarness() {
    private fun openFromGear(game: GameActivity) {
        val pad = view<VirtualGamepadView>(game)
        item(pad, "gear").let { tap(pad, it.cx, it.cy) }
        assertTrue(Launcher.screen(game).contains("IN-GAME SETTINGS"))
    }

    /** Clicks [label] in the row of choices that follows the line [title]. */
    private fun choose(game: GameActivity, title: String, label: String) {
        val line = Launcher.find(game.window.decorView) { it is TextView && it.isShown && it.text == title }.first()
        val content = line.parent as ViewGroup
        // The row of choices is the next child after the title in the same parent, and the search
        // for the label is limited to that row.
        val row = content.getChildAt(content.indexOfChild(line) + 1)
        Launcher.find(row) { it is TextView && it.text == label }.first().performClick()
    }

    @Test
    fun theGearOpensThePanelAChangeIsSavedAndReachesTheEngineAndCloseHidesIt() {
        val game = playing()
        openFromGear(game)
        // X2 sets frame generation to 2. It is saved at once and logged together with the current
        // flow and performance values.
        click(game, "X2")
        assertEquals(2, LiveSettings.load(app).frameGen)
        assertTrue(log().contains("Setting: frame generation x2, flow 50 %, performance on"))
        assertTrue(Launcher.screen(game).any { it.startsWith("x2, flow 50 %, performance") })
        click(game, "Close")
        assertFalse(Launcher.screen(game).contains("IN-GAME SETTINGS"))
    }

    @Test
    fun fpsSliderMapsItsEnds() {
        // 0 fps is the slider's off position and maps back to 0, shown as "off".
        assertEquals(LiveSettings.FPS_SLIDER_OFF, LiveSettings.fpsToSlider(0))
        assertEquals(0, LiveSettings.fpsFromSlider(LiveSettings.FPS_SLIDER_OFF))
        assertEquals("off", LiveSettings.fpsSliderText(LiveSettings.FPS_SLIDER_OFF))
        // Out-of-range values are clamped: 3 goes to the lowest limit and 500 to the highest.
        assertEquals(LiveSettings.FPS_LIMIT_MIN, LiveSettings.fpsToSlider(3))
        assertEquals(LiveSettings.FPS_LIMIT_MAX, LiveSettings.fpsToSlider(500))
        assertEquals(LiveSettings.FPS_LIMIT_MAX, LiveSettings.fpsFromSlider(LiveSettings.FPS_LIMIT_MAX))
        // Between the ends the value is rounded to a slider step: 63 becomes 65.
        assertEquals(65, LiveSettings.fpsToSlider(63))
    }

    @Test
    fun theLastEnabledCoreCannotBeSwitchedOff() {
        val game = Launcher.launch()
        openFromGear(game)
        val n = LiveSettings.CPU_COUNT
        val labels = LiveSettings.coreLabels()
        // Each core label is clicked in turn. The last click is refused, so only the highest core
        // stays on.
        for (i in 0 until n) click(game, labels[i])
        assertEquals("The last enabled core can't be switched off", ShadowToast.getTextOfLatestToast())
        val live = LiveSettings.load(app)
        assertTrue((0 until n).filter { live.coreEnabled(it) } == listOf(n - 1))
        // The affinity mask keeps one bit, for core n − 1: with 8 cores, 1 shl 7 = 0x80.
        if (n > 1) assertEquals("Setting: CPU affinity 0x${(1L shl (n - 1)).toString(16)}", log().last())
    }

    @Test
    fun widescreenIsRefusedOnAScreenNotWiderThan16by9AndStaysOff() {
        var game = Launcher.launch()
        openFromGear(game)
        choose(game, "Widescreen (screens wider than 16:9)", "ON")
        assertTrue(LiveSettings.load(app).widescreen)
        // The default test screen is wider than 16:9, so ON is accepted and the game size is
        // logged as 2400x1080.
        assertEquals("Setting: game size 2400x1080", log().last())
        choose(game, "Widescreen (screens wider than 16:9)", "OFF")
        Launcher.stop()
        // 640 by 360 dp in landscape is exactly 16:9, so ON is refused after the relaunch.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
        game = Launcher.launch()
        openFromGear(game)
        choose(game, "Widescreen (screens wider than 16:9)", "ON")
        assertEquals("The screen is not wider than 16:9: nothing to change", ShadowToast.getTextOfLatestToast())
        assertFalse(LiveSettings.load(app).widescreen)
    }

    @Test
    fun aGraphicsChoiceBeforeTheGameIsReadyIsAppliedWhenTheFirstFramesArrive() {
        val game = Launcher.launch()
        openFromGear(game)
        // Before playing(), the choice is saved and described on screen, but its engine variable
        // is held back.
        choose(game, "Shadows", "OFF")
        assertEquals("The game's variables aren't ready yet: applied when the first frames arrive",
            ShadowToast.getTextOfLatestToast())
        assertEquals(0, LiveSettings.load(app).gfxLevel(GameGraphics.group("shadows")!!))
        assertTrue(Launcher.screen(game).contains("no shadows: sun, lamps, distant, contact"))
        // Handing the same activity a surface starts the frames, and the held shadow level is then
        // applied.
        playing(game)
        assertTrue(runUntil { log().contains("Game variable Developer/FeatureToggles/CascadeShadows set to 0") })
    }
}

/*
 * Launches the game with no surface and checks that the HUD shows FPS 0.0, the virtual gamepad is
 * visible, the touch controls are gone and the engine has not launched. After playing(game), the
 * FPS turns nonzero and the engine logs a 1920x1080 launch.
 */
package com.quanedex.android

import android.view.View
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : GameHarness() {
    @Test
    fun startShowsHudAndControlsAndRunsTheGameOnceItHasASurface() {
        val game = Launcher.launch()
        assertTrue(Launcher.screen(game).any { it.startsWith("FPS: 0.0") })
        assertEquals(View.VISIBLE, view<VirtualGamepadView>(game).visibility)
        assertEquals(View.GONE, view<TouchControlsView>(game).visibility)
        assertTrue(log().none { it.startsWith("Engine: launch") })
        playing(game)
        assertTrue(runUntil { Launcher.screen(game).any { Regex("FPS: [1-9]").containsMatchIn(it) } })
        assertTrue(log().any { it.startsWith("Engine: launch 1920x1080") })
    }
}

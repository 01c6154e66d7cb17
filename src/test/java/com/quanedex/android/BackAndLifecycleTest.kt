/*
 * Drives a running game through the Back key and the pause and resume cycle, then checks the
 * result in the engine log, the toasts and the view state. Each test starts from playing(), so a
 * surface is handed over and frames are running. Back closes the layout editor first, then the
 * settings panel. With nothing open, Back only asks for confirmation, and a second Back inside the
 * toast window quits. Quitting ends the engine run with an exit code.
 */
package com.quanedex.android

import android.os.Looper
import android.view.MotionEvent
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class BackAndLifecycleTest : GameHarness() {
    /**
     * True while the panel's title is among the texts that Launcher.screen reports for the
     * activity.
     */
    private fun panelShown(game: GameActivity) = Launcher.screen(game).contains("IN-GAME SETTINGS")

    private fun openPanelFromGear(game: GameActivity) {
        val pad = view<VirtualGamepadView>(game)
        val gear = item(pad, "gear")
        // Taps the centre of the gear control, whose position the harness reads from the pad's
        // items by reflection.
        tap(pad, gear.cx, gear.cy)
    }

    @Test
    fun backClosesTheEditorThenThePanelThenAsksAgainThenQuits() {
        val game = playing()
        openPanelFromGear(game)
        click(game, "Edit layout")
        assertTrue(view<VirtualGamepadView>(game).editing)
        // This Back is used up by the editor alone, so the panel is opened again from the gear
        // before the next Back is tested.
        Launcher.back(game)
        assertFalse(view<VirtualGamepadView>(game).editing)
        openPanelFromGear(game)
        assertTrue(panelShown(game))
        Launcher.back(game)
        assertFalse(panelShown(game))
        // With nothing open, Back only shows the confirmation toast and the activity stays.
        Launcher.back(game)
        assertEquals("Press Back again to quit the game", ShadowToast.getTextOfLatestToast())
        assertFalse(game.isFinishing)
        Launcher.back(game)
        assertTrue(runUntil { game.isFinishing })
        assertTrue(log().contains("Engine: shutdown requested"))
        // The duration is copied from the last run-ended line itself, so this checks that the line
        // reads exactly "code 0 after …" whatever time it took.
        assertTrue(log().contains("Engine: run ended with code 0 after " + log().last { it.startsWith("Engine: run ended") }.substringAfterLast("after ")))
    }

    @Test
    fun aSecondBackAfterTwoSecondsAsksAgain() {
        val game = playing()
        Launcher.back(game)
        // 2100 ms on the main looper outlasts the two-second window, so the next Back counts as a
        // first one again and shows a second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        Launcher.back(game)
        assertEquals(2, ShadowToast.shownToastCount())
        // Another 300 ms of game time shows that no delayed quit follows.
        Launcher.run(300)
        assertFalse(game.isFinishing)
        assertFalse(log().contains("Engine: shutdown requested"))
    }

    @Test
    fun leavingReleasesControlsAndFocusReturningGivesItBackAndANewSurfaceIsHandedOver() {
        val game = playing()
        val pad = view<VirtualGamepadView>(game)
        val a = item(pad, "a")
        touch(pad, MotionEvent.ACTION_DOWN, a.cx to a.cy)
        assertTrue(log().last().startsWith("Input: gamepad buttons 0x0001"))
        // Pausing while A is held must release it: a mask of 0x0000 is logged before the focus
        // line.
        Launcher.controller.pause()
        assertTrue(log().any { it.startsWith("Input: gamepad buttons 0x0000") })
        assertEquals("App focus: left", log().last())
        // Index 1 of the seven perf stats is read as the frame count; it must not grow while the
        // game is paused.
        val frames = LongArray(7).also { QuaneDexJni.nativeGetPerfStats(it) }[1]
        Launcher.run(300)
        assertEquals(frames, LongArray(7).also { QuaneDexJni.nativeGetPerfStats(it) }[1])
        Launcher.controller.resume()
        assertEquals("App focus: in the foreground", log().last())
        // After resume, a new surface goes to the engine that is already running instead of
        // starting a new one, so only one launch line appears.
        Launcher.surface(game)
        assertTrue(log().contains("Surface: new surface handed over"))
        assertEquals(1, log().count { it.startsWith("Engine: launch") })
        assertTrue(runUntil { LongArray(7).also { QuaneDexJni.nativeGetPerfStats(it) }[1] > frames })
    }
}

/*
 * Drives VirtualGamepadView with synthetic touches and checks the gamepad line the engine logs
 * after each event. Each line carries the whole state: the buttons as a bit mask, the left and
 * right stick axes and both triggers. Because of this, lifting one finger shows what the others
 * still hold. The last test turns the pad off and checks that the gear still opens the settings.
 */
package com.quanedex.android

import android.view.MotionEvent
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VirtualGamepadTest : GameHarness() {
    @Test
    fun aButtonAndAStickReachTheEngineAndReleasingSendsTheReleasedState() {
        val game = playing()
        val pad = view<VirtualGamepadView>(game)
        val a = item(pad, "a")
        val stick = item(pad, "lstick")
        touch(pad, MotionEvent.ACTION_DOWN, a.cx to a.cy)
        touch(pad, MotionEvent.ACTION_POINTER_DOWN, a.cx to a.cy, stick.cx to stick.cy, index = 1)
        // Moving the stick finger twice its half-width up saturates the left stick at 1.00, while
        // A keeps bit 0x0001 set.
        touch(pad, MotionEvent.ACTION_MOVE, a.cx to a.cy, stick.cx to stick.cy - 2 * stick.hw)
        assertEquals("Input: gamepad buttons 0x0001, left 0.00 1.00, right 0.00 0.00, triggers 0.00 0.00", log().last())
        touch(pad, MotionEvent.ACTION_POINTER_UP, a.cx to a.cy, stick.cx to stick.cy - 2 * stick.hw, index = 1)
        // Lifting the stick finger zeroes the left stick while A stays pressed.
        assertEquals("Input: gamepad buttons 0x0001, left 0.00 0.00, right 0.00 0.00, triggers 0.00 0.00", log().last())
        touch(pad, MotionEvent.ACTION_UP, a.cx to a.cy)
        assertEquals("Input: gamepad buttons 0x0000, left 0.00 0.00, right 0.00 0.00, triggers 0.00 0.00", log().last())
    }

    @Test
    fun triggersGoOutAsAxesAndAFingerSlidesOntoAFreeButton() {
        val game = playing()
        val pad = view<VirtualGamepadView>(game)
        val lt = item(pad, "lt")
        val lb = item(pad, "lb")
        touch(pad, MotionEvent.ACTION_DOWN, lt.cx to lt.cy)
        // lt sets no button bit; it goes out as a full left-trigger axis.
        assertEquals("Input: gamepad buttons 0x0000, left 0.00 0.00, right 0.00 0.00, triggers 1.00 0.00", log().last())
        // Sliding the same finger onto lb releases the trigger and sets bit 0x0010.
        touch(pad, MotionEvent.ACTION_MOVE, lb.cx to lb.cy)
        assertEquals("Input: gamepad buttons 0x0010, left 0.00 0.00, right 0.00 0.00, triggers 0.00 0.00", log().last())
        touch(pad, MotionEvent.ACTION_CANCEL, lb.cx to lb.cy)
        assertTrue(log().last().startsWith("Input: gamepad buttons 0x0000"))
    }

    @Test
    fun theGearWorksWhileTheControlsAreOffAndADragOffItCancelsTheTap() {
        // Saved before launch so the pad starts disabled; a tap on A must then send no button
        // state.
        LiveSettings.load(app).apply { padEnabled = false }.save(app)
        val game = Launcher.launch()
        val pad = view<VirtualGamepadView>(game)
        val gear = item(pad, "gear")
        val a = item(pad, "a")
        tap(pad, a.cx, a.cy)
        assertTrue(log().none { it.startsWith("Input: gamepad buttons 0x0001") })
        touch(pad, MotionEvent.ACTION_DOWN, gear.cx to gear.cy)
        // Moving ten half-widths off the gear before lifting cancels the tap, so the settings
        // screen stays closed.
        touch(pad, MotionEvent.ACTION_MOVE, gear.cx + 10 * gear.hw to gear.cy)
        touch(pad, MotionEvent.ACTION_UP, gear.cx + 10 * gear.hw to gear.cy)
        assertTrue(Launcher.screen(game).none { it == "IN-GAME SETTINGS" })
        tap(pad, gear.cx, gear.cy)
        assertTrue(Launcher.screen(game).contains("IN-GAME SETTINGS"))
    }
}

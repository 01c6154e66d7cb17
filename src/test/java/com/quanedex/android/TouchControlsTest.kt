/*
 * Drives TouchControlsView with synthetic touches and checks the input lines the engine logs. The
 * move stick sends key presses, a drag on free space becomes mouse movement scaled by look
 * sensitivity, buttons send key or mouse clicks, and sprint latches. In the menu, a single tap
 * places the cursor and clicks, and a two-finger drag becomes wheel steps. Every test starts in
 * the touch scheme with look sensitivity 200.
 */
package com.quanedex.android

import android.view.MotionEvent
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TouchControlsTest : GameHarness() {
    private lateinit var touch: TouchControlsView

    @Before
    fun touchScheme() {
        // Saved before the activity starts, so the game loads with the touch scheme and lookSens
        // 200.
        LiveSettings.load(app).apply { controlScheme = LiveSettings.SCHEME_TOUCH; lookSens = 200 }.save(app)
        touch = view(playing())
        Launcher.run(300)   // the controls poll the engine's cursor mode
    }

    private fun tapItem(id: String) = item(touch, id).let { tap(touch, it.cx, it.cy) }

    @Test
    fun stickLookButtonsAndLatchesDriveTheGame() {
        val move = item(touch, "move")
        touch(touch, MotionEvent.ACTION_DOWN, move.cx to move.cy)
        // Pushing the stick up by its half-width hw presses key 0x0d; lifting the finger releases
        // it.
        touch(touch, MotionEvent.ACTION_MOVE, move.cx to move.cy - move.hw)
        assertEquals("Input: key 0x0d down", log().last())
        touch(touch, MotionEvent.ACTION_UP, move.cx to move.cy - move.hw)
        assertEquals("Input: key 0x0d up", log().last())

        // 30 px on a 360 px short side: 30 × 600 / 360 × 200 % = 100.
        touch(touch, MotionEvent.ACTION_DOWN, 400f to 150f)
        touch(touch, MotionEvent.ACTION_MOVE, 430f to 150f)
        touch(touch, MotionEvent.ACTION_UP, 430f to 150f)
        assertEquals("Input: mouse move 100.00 0.00", log().last())

        tapItem("jump")
        assertEquals(listOf("Input: key 0x31 down", "Input: key 0x31 up"), log().takeLast(2))
        tapItem("fire")
        assertEquals(listOf("Input: mouse button 0 down", "Input: mouse button 0 up"), log().takeLast(2))
        // Sprint latches: the first tap logs only the key down, the second only the key up.
        tapItem("sprint")
        assertEquals("Input: key 0x38 down", log().last())
        tapItem("sprint")
        assertEquals("Input: key 0x38 up", log().last())
    }

    @Test
    fun inTheMenuATapMovesTheCursorAndClicksAndASecondFingerScrolls() {
        tapItem("esc")
        assertTrue(log().contains("Game: menu opened"))
        // Waits until the engine reports cursor mode 1 before tapping.
        assertTrue(runUntil { QuaneDexJni.nativeGetCursorMode() == 1 })
        Launcher.run(300)
        // The game's surface keeps 16:9 in the 800 × 360 screen: 640 px wide from x = 80.
        tap(touch, 400f, 180f)
        // Traced: x is (400 − 80) / 640 = 0.5 and y is 180 / 360 = 0.5, followed by one click.
        assertEquals(listOf("Input: cursor at 0.500 0.500", "Input: mouse button 0 down", "Input: mouse button 0 up"),
            log().takeLast(3))
        touch(touch, MotionEvent.ACTION_DOWN, 300f to 200f)
        touch(touch, MotionEvent.ACTION_POINTER_DOWN, 300f to 200f, 500f to 200f, index = 1)
        touch(touch, MotionEvent.ACTION_MOVE, 300f to 200f, 500f to 230f)
        touch(touch, MotionEvent.ACTION_POINTER_UP, 300f to 200f, 500f to 230f, index = 1)
        touch(touch, MotionEvent.ACTION_UP, 300f to 200f)
        Launcher.run(200)
        // The second finger's 30 px drag yields two wheel steps of 1.0, and the two-finger gesture
        // ends without a click.
        assertEquals(listOf("Input: wheel 0.0 1.0", "Input: wheel 0.0 1.0"), log().filter { "wheel" in it })
        assertTrue(log().takeLast(2).none { "mouse button" in it })
    }
}

/*
 * Edits the touch layout end to end. It drags and enlarges a control in the editor, checks what
 * ControlLayout saves on Done, relaunches to see the layout loaded, then resets it. Saved
 * positions are fractions of the pad's size: x = (x0 − 40) / width.
 */
package com.quanedex.android

import android.view.MotionEvent
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutEditorTest : GameHarness() {
    private fun openEditor(game: GameActivity): VirtualGamepadView {
        val pad = view<VirtualGamepadView>(game)
        item(pad, "gear").let { tap(pad, it.cx, it.cy) }
        click(game, "Edit layout")
        assertTrue(Launcher.screen(game).contains("LAYOUT EDITOR // GAMEPAD"))
        return pad
    }

    @Test
    fun aDraggedAndResizedControlIsSavedOnDoneLoadedNextStartAndResetRestoresTheDefaults() {
        var game = Launcher.launch()
        var pad = openEditor(game)
        val a = item(pad, "a")
        val (x0, y0) = a.cx to a.cy
        touch(pad, MotionEvent.ACTION_DOWN, x0 to y0)
        touch(pad, MotionEvent.ACTION_MOVE, x0 - 40f to y0 - 30f)
        touch(pad, MotionEvent.ACTION_UP, x0 - 40f to y0 - 30f)
        // One "+" click enlarges the selected control from 100 % to 110 %.
        click(game, "+")
        assertTrue(Launcher.screen(game).contains("Selected: A — 110 %"))
        click(game, "Done")
        assertFalse(pad.editing)
        val saved = ControlLayout.load(app)["pad", "a"]!!
        assertEquals((x0 - 40f) / pad.width, saved.x, 1e-3f)
        assertEquals((y0 - 30f) / pad.height, saved.y, 1e-3f)
        assertEquals(1.1f, saved.scale, 1e-3f)

        // Stopping and launching again makes the new activity read the layout back from storage.
        Launcher.stop()
        game = Launcher.launch()
        pad = view(game)
        assertEquals(x0 - 40f, item(pad, "a").cx, 0.5f)
        assertEquals(1.1f, item(pad, "a").scale, 1e-3f)

        openEditor(game)
        click(game, "Reset all")
        // Reset moves the control back to its default position at once; the saved entry is removed
        // only on Done.
        assertEquals(x0, item(pad, "a").cx, 0.01f)
        click(game, "Done")
        assertNull(ControlLayout.load(app)["pad", "a"])
    }
}

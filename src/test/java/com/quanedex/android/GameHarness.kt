package com.quanedex.android

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.quanedex.android.start.Launcher
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Base of the tests: the app in Robolectric with the engine stand-in, one engine log a test. */
@RunWith(RobolectricTestRunner::class)
abstract class GameHarness {
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun markLog() {
        L10n.setRussian(app, false)
        QuaneDexJni.nativeLogLine(MARK)
    }

    @After
    fun stopGame() = Launcher.stop()

    /** Engine log lines since this test began. */
    protected fun log(): List<String> =
        QuaneDexJni.nativeGetRecentLog(500).split('\n').let { it.drop(it.lastIndexOf(MARK) + 1) }

    /** Runs game time until [cond] holds (at most [ms]). */
    protected fun runUntil(ms: Long = 5000, cond: () -> Boolean): Boolean {
        var t = 0L
        while (!cond() && t < ms) { Launcher.run(50); t += 50 }
        return cond()
    }

    /** A running game: launched, given a surface, presenting frames. */
    protected fun playing(game: GameActivity = Launcher.launch()): GameActivity {
        Launcher.surface(game)
        check(runUntil { QuaneDexJni.nativeGameVarsReady() }) { "no frames" }
        return game
    }

    /** Clicks the shown button labelled [label]. */
    protected fun click(game: Activity, label: String) =
        Launcher.find(game.window.decorView) { it is TextView && it.isShown && it.text == label }
            .let { check(it.isNotEmpty()) { "no button $label" }; it.last().performClick() }

    /** An on-screen control of [view] by its id. */
    protected fun item(view: EditableControlsView, id: String): EditableControlsView.Item {
        val f = EditableControlsView::class.java.getDeclaredField("items").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(view) as List<EditableControlsView.Item>).first { it.id == id }
    }

    protected inline fun <reified T : View> view(game: Activity): T =
        Launcher.find(game.window.decorView) { it is T }.first() as T

    /** One touch event on [v]: pointer i at points[i]; [index] is the pointer that goes down or up. */
    protected fun touch(v: View, action: Int, vararg points: Pair<Float, Float>, index: Int = 0) {
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val now = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(now, now, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            points.size, props, coords, 0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
        v.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /** A tap: down and up at one point. */
    protected fun tap(v: View, x: Float, y: Float) {
        touch(v, MotionEvent.ACTION_DOWN, x to y)
        touch(v, MotionEvent.ACTION_UP, x to y)
    }

    companion object { const val MARK = "=== test" }
}

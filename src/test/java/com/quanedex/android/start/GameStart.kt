package com.quanedex.android.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quanedex.android.GameActivity
import com.quanedex.android.GameFiles
import com.quanedex.android.QuaneDexJni
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The app's start (README): launches GameActivity through the manifest as the launcher would,
 * with a game folder and a log path, hands its SurfaceView a surface, runs a few seconds of game
 * time, prints what the screen shows and the engine's recent log, then presses Back twice.
 * Run it with `mvn -B test -Dtest=GameStart`.
 */
@RunWith(RobolectricTestRunner::class)
class GameStart {
    @Test
    fun start() {
        val game = Launcher.launch()
        println("== on screen before the surface: ${Launcher.screen(game)}")
        Launcher.surface(game)
        repeat(6) {
            Launcher.run(500)
            println("== on screen after ${(it + 1) * 500} ms: ${Launcher.screen(game)}")
        }
        println("== engine log (recent):\n" + QuaneDexJni.nativeGetRecentLog(16))
        repeat(2) { Launcher.back(game) }
        Launcher.run(1000)
        println("== after Back twice: ${Launcher.screen(game)}, finishing: ${game.isFinishing}")
        println("== engine log (last lines):\n" + QuaneDexJni.nativeGetRecentLog(4))
        Launcher.stop()   // the app ended its process here; the next launch starts afresh
    }
}

/** Plays the launcher's and the system's part for the start and the tests. */
object Launcher {
    /** The system's hold on the last launched activity (pause, resume). */
    lateinit var controller: ActivityController<out Activity>

    /** A game folder holding the executable that GameFiles.EXE names. */
    fun gameFolder(): File {
        val root = File(RuntimeEnvironment.getApplication().cacheDir, "game")
        File(root, GameFiles.EXE).apply { parentFile!!.mkdirs(); writeText("game") }
        return root
    }

    /** GameActivity launched through the manifest's launcher entry, with the launcher's extras. */
    fun launch(extras: Intent.() -> Unit = {}): GameActivity {
        val app = RuntimeEnvironment.getApplication()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))   // a phone has been up for a while
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(GameActivity.EXTRA_GAME_ROOT, gameFolder().path)
            .putExtra(GameActivity.EXTRA_LOG_PATH, File(app.filesDir, "engine.log").path)
            .apply(extras)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        controller = Robolectric.buildActivity(cls, intent).setup()
        return controller.get() as GameActivity
    }

    /** The compositor hands the game's SurfaceView a surface of its view size. */
    fun surface(game: Activity) {
        val view = find(game.window.decorView) { it is SurfaceView }.first() as SurfaceView
        (view.holder as ShadowGameSurfaceView.GameSurfaceHolder).create(view.width, view.height)
    }

    /** Runs the main looper for [ms] of game time while the engine's thread runs in real time. */
    fun run(ms: Long) {
        for (t in 0 until ms step 50) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun back(game: Activity) {
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Texts the screen shows. */
    fun screen(game: Activity): List<String> =
        find(game.window.decorView) { it is TextView && it.isShown && it.text.isNotEmpty() }
            .map { (it as TextView).text.toString() }

    /** Ends a run left going, lets its posts land and clears the game-running flag, as a new
     *  process would have it. */
    fun stop() {
        QuaneDexJni.nativeShutdown()
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("QuaneDex") }.forEach { it.join(7000) }
        shadowOf(Looper.getMainLooper()).idle()
        GameActivity::class.java.getDeclaredField("gameRunning").apply { isAccessible = true }.setBoolean(null, false)
    }

    fun find(v: View, pick: (View) -> Boolean): List<View> =
        (if (pick(v)) listOf(v) else emptyList()) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), pick) } else emptyList()
}

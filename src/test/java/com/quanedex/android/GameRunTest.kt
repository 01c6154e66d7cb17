/*
 * Runs whole game sessions end to end. It covers the startup HUD stages, saved graphics settings
 * reaching the engine, the exit path when no game is found, a run that only warms up shaders, and
 * the keep-alive service. Each test launches through Launcher, hands over a surface and advances
 * game time with runUntil. It then reads the screen texts and the engine log. Robolectric shadows
 * check the started and stopped services and the process kill.
 */
package com.quanedex.android

import android.os.Looper
import android.os.Process
import com.quanedex.android.start.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.time.Duration

class GameRunTest : GameHarness() {
    @Test
    fun startupNoteShowsTheStagesThenTheFullHudShowsFpsLoadAndLog() {
        // The full HUD with log is saved before launch, so the activity finds it at start.
        LiveSettings.load(app).apply { hudMode = LiveSettings.HUD_FULL_LOG }.save(app)
        val game = Launcher.launch()
        Launcher.surface(game)
        val seen = HashSet<String>()
        // The HUD refreshes every 250 ms of game time: sample each refresh while the stages run in real time.
        for (i in 0 until 250) {
            if (QuaneDexJni.nativeGameVarsReady()) break
            // 20 ms of real time lets the engine move on through its stages. Idling 250 ms then
            // runs one HUD refresh, for up to 250 rounds.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            seen.addAll(Launcher.screen(game))
        }
        assertTrue(seen.any { it.startsWith("Shader warm-up: compiling") })
        assertTrue(seen.any { it.startsWith("Loading the game into memory") })
        assertTrue(runUntil {
            // FPS must show a non-zero first digit, and the CPU line must carry a percentage.
            Launcher.screen(game).let { s -> s.any { Regex("FPS: [1-9]").containsMatchIn(it) } && s.any { it.startsWith("Game CPU: ") && "%" in it } }
        })
        val screen = Launcher.screen(game)
        assertTrue(screen.none { it.startsWith("Shader warm-up") || it.startsWith("The game is starting") })
        // At least one HUD line is copied from the engine log, which is the log part of the full
        // HUD.
        assertTrue(screen.any { it in log() })
    }

    @Test
    fun savedGraphicsLevelsReachTheEngineOnceFramesArrive() {
        LiveSettings.load(app).apply {
            // Fog at level 0 turns the volumetric clouds toggle off, and a population of 50 scales
            // the crowd spawn limit by 0.5.
            setGfxLevel(GameGraphics.group("fog")!!, 0)
            population = 50
        }.save(app)
        playing()
        assertTrue(runUntil { log().any { it == "Game variable Developer/FeatureToggles/VolumetricClouds set to 0" } })
        assertTrue(log().contains("Game variable Crowd/SpawnLimit scaled by 0.5"))
        // The fog group sends nothing for SSAO, so no line for it may appear.
        assertFalse(log().any { it.startsWith("Game variable Developer/FeatureToggles/SSAO") })
    }

    @Test
    fun whenTheRunEndsItsExitCodeShowsAndTheActivityFinishes() {
        val logFile = File(app.filesDir, "missing-game.log")
        val game = Launcher.launch {
            // An empty game root makes the engine end with code 2 and write its log to the given
            // path.
            putExtra(GameActivity.EXTRA_GAME_ROOT, File(app.cacheDir, "empty").path)
            putExtra(GameActivity.EXTRA_LOG_PATH, logFile.path)
        }
        Launcher.surface(game)
        assertTrue(runUntil { game.isFinishing })
        assertTrue(Launcher.screen(game).contains("Exited with code 2 — the log is saved."))
        // At the end of the run, the process is also killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(logFile.readLines().any { it.startsWith("Engine: no game in") })
    }

    @Test
    fun shaderWarmUpRunShowsItsResultThenFinishes() {
        val game = Launcher.launch { putExtra(GameActivity.EXTRA_PSO_WARMUP_ONLY, true) }
        Launcher.surface(game)
        assertTrue(runUntil { Launcher.screen(game).contains("PSO compilation finished") })
        // The warm-up result stays on screen for a while before the activity finishes.
        assertFalse(game.isFinishing)
        assertTrue(runUntil { game.isFinishing })
        assertTrue(log().contains("Engine: shader warm-up done, 120 pipelines compiled"))
        assertFalse(log().contains("Engine: game started, presenting frames"))
        // A warm-up-only run starts no keep-alive service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundForTheRunAndStopsOnQuit() {
        val game = playing()
        val started = shadowOf(app).nextStartedService
        assertEquals(GameKeepAliveService::class.java.name, started.component!!.className)
        // The intent the activity started is handed to a real service instance so that its
        // foreground notification can be read.
        val service = Robolectric.buildService(GameKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertNotNull(note)
        assertEquals("Cyberpunk 2077 is running", note.extras.getString("android.text"))
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Two Backs: the first asks for confirmation and the second quits.
        repeat(2) { Launcher.back(game) }
        assertTrue(runUntil { game.isFinishing })
        assertEquals(GameKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun keepAliveServiceStopsItselfWhenTheForegroundStartIsRefused() {
        val controller = Robolectric.buildService(GameKeepAliveService::class.java).create()
        // When startForeground throws, the service must stop itself.
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("refused"))
        controller.startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}

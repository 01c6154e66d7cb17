/*
 * Serves engine logs through LogFileProvider content uris. It checks their metadata, read-only
 * access, the names that are refused, and where LogStorage puts the logs folder. Each test first
 * sets up shared storage and the app's uid, because getLogsDir depends on whether all-files access
 * is granted.
 */
package com.quanedex.android

import android.app.AppOpsManager
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileNotFoundException

class LogFileProviderTest : GameHarness() {
    /** The phone's shared storage and the app's uid, which Environment.isExternalStorageManager reads. */
    private fun phoneStorage() {
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
    }

    /**
     * Builds a uri straight from a name, without uriForLogFile, so that names the provider must
     * refuse can be tried.
     */
    private fun uri(name: String) = Uri.parse("content://${LogFileProvider.authority(app)}/$name")

    @Test
    fun aLogInTheLogsFolderIsServedReadOnlyByItsUri() {
        phoneStorage()
        val log = File(LogStorage.getLogsDir(app), "game-1.log").apply { writeText("line 1\nline 2\n") }
        val uri = LogFileProvider.uriForLogFile(app, log)
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("game-1.log", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // 14 bytes: two lines of 6 characters plus two newlines.
            assertEquals(14L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("line 1\nline 2\n", app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        assertEquals("text/plain", app.contentResolver.getType(uri))
        // Even when opened with "rw", the descriptor must reject a write.
        app.contentResolver.openFileDescriptor(uri, "rw")!!.use { pfd ->
            assertThrows(java.io.IOException::class.java) {
                java.io.FileOutputStream(pfd.fileDescriptor).use { it.write(1) }
            }
        }
        // Delete removes nothing, and the file keeps its text.
        assertEquals(0, app.contentResolver.delete(uri, null, null))
        assertEquals("line 1\nline 2\n", log.readText())
    }

    @Test
    fun namesWithASeparatorOrDotDotAndMissingFilesAreRefused() {
        phoneStorage()
        File(LogStorage.getLogsDir(app), "a..log").writeText("x")
        // "a..log" exists but is still refused because of its dot pair. "%2F" decodes to a slash,
        // and the third name has no file.
        for (u in listOf(uri("a..log"), uri("..%2Ffiles%2Fsecret"), uri("missing.log"))) {
            assertThrows(FileNotFoundException::class.java) { app.contentResolver.openInputStream(u) }
        }
    }

    @Test
    fun withAllFilesAccessLogsGoNextToTheGame() {
        val root = File(app.cacheDir, "game").apply { File(this, "Cyberpunk2077.app").mkdirs() }
        app.getSharedPreferences(LogStorage.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(LogStorage.KEY_GAME_ROOT, " ${root.path} ").commit()
        phoneStorage()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Without all-files access, the logs stay in the app's external files folder.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals(File(app.getExternalFilesDir(null), "logs"), LogStorage.getLogsDir(app))
        // Once access is allowed, the logs move into a folder next to the game, and a log there is
        // still served.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(File(root, "logs"), LogStorage.getLogsDir(app))
        val log = File(root, "logs/game-2.log").apply { writeText("engine") }
        assertEquals("engine", app.contentResolver.openInputStream(LogFileProvider.uriForLogFile(app, log))!!
            .use { it.readBytes().decodeToString() })
    }
}

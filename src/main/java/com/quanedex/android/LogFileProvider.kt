package com.quanedex.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

/**
 * Serves log files as read-only content:// URIs. Only resolves plain file
 * names in [LogStorage.getLogsDir] or in the app-private logs fallback.
 *
 * Insert, update and delete are no-ops and the file handle is read-only.
 */
class LogFileProvider : ContentProvider() {

    private fun resolveSafeLogFile(uri: Uri): File {
        // Only a plain last path segment is accepted; separators and ".." are rejected.
        val ctx = context ?: throw FileNotFoundException("No context")
        // lastPathSegment is already decoded, so an encoded "%2F" arrives as '/' and is rejected.
        // Any name containing "..", such as "a..log", is rejected too.
        val name = uri.lastPathSegment?.takeIf { '/' !in it && ".." !in it }
        if (name != null) {
            // getLogsDir can point to either directory, so a log may live in both. The game-side
            // directory is tried first.
            val f = File(LogStorage.getLogsDir(ctx), name)
            if (f.exists() && f.isFile) return f
            // Same fallback path that getLogsDir builds.
            val fb = File(File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, LogStorage.LOG_SUBDIR), name)
            if (fb.exists() && fb.isFile) return fb
            throw FileNotFoundException("Log not found: $name")
        }
        throw FileNotFoundException("Invalid log URI: $uri")
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "text/plain"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Always opened read-only, whatever mode is asked for.
        val f = resolveSafeLogFile(uri)
        // The mode argument is ignored.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val f = resolveSafeLogFile(uri)
        // With no projection, only the name and size are returned.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(columns.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> f.name
                // An unknown column gets null in the single row.
                OpenableColumns.SIZE -> f.length()
                else -> null
            }
        })
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    companion object {
        fun authority(ctx: Context) = "${ctx.packageName}.logs"

        /**
         * The URI carries only the file name. It resolves only if a file with that name exists in
         * one of the logs directories.
         */
        fun uriForLogFile(ctx: Context, file: File): Uri =
            Uri.Builder()
                .scheme("content")
                .authority(authority(ctx))
                .appendPath(file.name)
                .build()
    }
}

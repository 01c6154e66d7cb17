package com.quanedex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that keeps the process alive while the game Activity
 * is briefly backgrounded.
 */
class GameKeepAliveService : Service() {
    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * All setup sits in one try, so any failure stops the service instead of crashing the process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Loaded here so that tr below uses the persisted language.
            L10n.load(this)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel(CHANNEL_ID,
                tr("Game running", "Игра запущена"),
                NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            }
            // Creating a channel with an existing id is harmless; it only updates the name.
            nm.createNotificationChannel(ch)

            // Tapping the notification re-focuses the game.
            val pi = PendingIntent.getActivity(this, 0,
                Intent(this, GameActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("QuaneDex-Android")
                .setContentText(tr("Cyberpunk 2077 is running", "Cyberpunk 2077 запущен"))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentIntent(pi)
            // The same id is used on every start, so repeated starts replace one notification.
            startForeground(NOTIFICATION_ID, builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } catch (e: Exception) {
            // Foreground start refused: background kills stay possible.
            Log.w(TAG, "startForeground refused: $e")
            stopSelf()
        }
        // After the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "CYP_KEEPALIVE"
        private const val CHANNEL_ID = "quanedex_game"
        private const val NOTIFICATION_ID = 2077

        /**
         * startService can throw when the app is in the background on newer Android versions. It
         * is caught and logged.
         */
        fun start(ctx: Context) {
            try { ctx.startService(Intent(ctx, GameKeepAliveService::class.java)) }
            catch (e: Exception) { Log.w(TAG, "startService failed: $e") }
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, GameKeepAliveService::class.java)) }
            catch (e: Exception) { Log.w(TAG, "stopService failed: $e") }
        }
    }
}

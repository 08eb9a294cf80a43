/*
 * Runs a foreground VPN service driven by two intent actions. The start action posts a
 * low-importance notification titled with the server name, passes the config string to TunnelCore
 * and marks the service connected. The disconnect action stops the core and then the service.
 * After any command, including one with an unknown action, every home-screen widget is redrawn.
 * While the service is alive, the companion instance lets other code read isConnected.
 */
package com.sydenia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService

class SingBoxVpnService : VpnService() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so this is null whenever no service object is
         * alive.
         */
        var instance: SingBoxVpnService? = null
            private set
    }

    var isConnected = false
        private set

    private val core = TunnelCore()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.sydenia.START" -> {
                getSystemService(NotificationManager::class.java)
                    ?.createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
                startForeground(1, Notification.Builder(this, "vpn").setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(intent.getStringExtra("serverName")).build())
                core.start(intent.getStringExtra("config"))
                isConnected = true
            }
            "com.sydenia.DISCONNECT" -> {
                core.stop()
                isConnected = false
                stopSelf()
            }
        }
        // This runs after isConnected has changed, so the widgets redraw with the new state.
        WidgetUpdater.updateAll(this)
        // The system does not restart the service after killing it, so a tunnel is never resumed
        // without a fresh start intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }
}

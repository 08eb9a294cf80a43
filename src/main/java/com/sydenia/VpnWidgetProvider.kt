/*
 * Home-screen widget that shows whether the VPN is connected and toggles it on tap. updateWidget
 * reads live state from SingBoxVpnService.instance and the saved server name from the Flutter
 * shared preferences, picks one of four layouts by the widget's minimum size, and pushes
 * RemoteViews. Each render points the whole widget at a broadcast back to this provider. onReceive
 * then stops or starts the service, or opens the app when no config is saved or VPN consent is
 * missing, and refreshes the widgets through WidgetUpdater.updateAll.
 */
package com.sydenia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.widget.RemoteViews

class VpnWidgetProvider : AppWidgetProvider() {

    companion object {
        const val REQUEST_CODE = 0

        @JvmStatic
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, options: Bundle) {
            // A missing service instance counts as disconnected.
            val isActive = SingBoxVpnService.instance?.isConnected == true
            // The Flutter shared_preferences plugin stores its values in this file under keys
            // prefixed with "flutter.".
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val serverName = prefs.getString("flutter.last_vpn_server_name", null)

            // When the bundle has no sizes, the 110x40 defaults select the standard layout: 110 is
            // not under 100, 40 is not above 110, and 110 is under 200.
            val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40)

            // Выбираем layout по размеру
            val layoutId = when {
                // Order decides overlaps. 90x70 is tiny, 60x90 is tall, and 250x300 is tall rather
                // than wide because the height test runs before the width test.
                minW < 100 && minH < 80 -> R.layout.widget_vpn_tiny      // маленький квадрат
                minH > minW -> R.layout.widget_vpn_tall                  // вертикальный
                minW >= 200 -> R.layout.widget_vpn_wide                  // широкий
                else -> R.layout.widget_vpn                              // стандарт
            }

            val views = RemoteViews(context.packageName, layoutId)

            // Клик на весь виджет
            val intent = Intent(context, VpnWidgetProvider::class.java).apply { action = "com.sydenia.WIDGET_TOGGLE" }
            // The request code is fixed and the intent carries no widget id, so every widget
            // instance shares one PendingIntent and a tap toggles the VPN as a whole.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

            // Иконка
            views.setImageViewResource(R.id.widget_icon, R.mipmap.ic_launcher)

            // Обновляем в зависимости от размера
            if (layoutId == R.layout.widget_vpn_tiny) {
                // The tiny layout shows only a coloured dot, so the status and server texts are
                // not set there.
                views.setInt(R.id.widget_dot, "setBackgroundResource",
                    if (isActive) R.drawable.widget_dot_on else R.drawable.widget_dot_off)
            } else {
                views.setTextViewText(R.id.widget_status, if (isActive) "Подключено" else "Отключено")
                views.setTextColor(R.id.widget_status,
                    if (isActive) 0xFF10B981.toInt() else Color.WHITE)
                // When connected with no saved name the field is empty. When disconnected it falls
                // back to a placeholder.
                views.setTextViewText(R.id.widget_server,
                    if (isActive) (serverName ?: "") else (serverName ?: "Нет сервера"))
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            // Each id is rendered with its own size options, so instances of different sizes get
            // different layouts.
            val options = appWidgetManager.getAppWidgetOptions(id)
            updateWidget(context, appWidgetManager, id, options)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateWidget(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets the standard widget broadcasts still reach onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent)
        if (intent.action == "com.sydenia.WIDGET_TOGGLE") {

            val service = SingBoxVpnService.instance
            if (service?.isConnected == true) {
                // Отключаем напрямую через сервис
                val stopIntent = Intent(context, SingBoxVpnService::class.java).apply {
                    action = "com.sydenia.DISCONNECT"
                }
                context.startService(stopIntent)
            } else {
                // Включаем из SharedPrefs
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val configJson = prefs.getString("flutter.last_vpn_config", null)
                val serverName = prefs.getString("flutter.last_vpn_server_name", "") ?: ""

                // With no saved config there is nothing to start, so the app opens and the method
                // returns without refreshing.
                if (configJson == null) {
                    // Нет конфига — открываем апп
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (launchIntent != null) context.startActivity(launchIntent)
                    return
                } else {
                    // Проверяем VPN permission
                    val vpnIntent = VpnService.prepare(context)
                    // A non-null result means the user must grant VPN consent, which needs an
                    // activity. The extra tells the app to connect manually.
                    if (vpnIntent != null) {
                        // Нет разрешения — открываем апп
                        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        launchIntent?.putExtra("tile_action", "manual_connect")
                        if (launchIntent != null) context.startActivity(launchIntent)
                        return
                    } else {
                        // Всё готово — стартуем напрямую
                        val startIntent = Intent(context, SingBoxVpnService::class.java).apply {
                            action = "com.sydenia.START"
                            putExtra("config", configJson)
                            putExtra("serverName", serverName)
                        }
                        // The service is started in the foreground, so it must call
                        // startForeground soon after it starts.
                        context.startForegroundService(startIntent)
                    }
                }
            }

            // This refresh runs only after a start or stop intent has been sent. The app-launch
            // branches return before reaching it.
            WidgetUpdater.updateAll(context)
        }
    }
}

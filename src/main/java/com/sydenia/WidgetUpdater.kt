/*
 * Redraws every placed VpnWidgetProvider widget by passing each id and its current size options to
 * VpnWidgetProvider.updateWidget.
 */
package com.sydenia

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

object WidgetUpdater {

    fun updateAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // With no widgets placed, the loop does nothing.
        for (id in manager.getAppWidgetIds(ComponentName(context, VpnWidgetProvider::class.java))) {
            VpnWidgetProvider.updateWidget(context, manager, id, manager.getAppWidgetOptions(id))
        }
    }
}

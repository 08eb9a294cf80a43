/*
 * Robolectric tests that place VpnWidgetProvider widgets through the shadow AppWidgetManager and
 * seed the shared-preference keys the widget reads. They then check the views it renders and the
 * activities or services it starts. Helpers build on each other: save writes the config and server
 * name, and tap clicks the root and drains the main looper. connect grants VPN consent, taps, then
 * builds the requested service and runs its start command.
 */
package com.sydenia

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnWidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    /**
     * onDestroy nulls the static instance, so a service connected in one test does not look
     * connected in the next.
     */
    @After
    fun clearService() {
        SingBoxVpnService.instance?.onDestroy()
    }

    /**
     * commit writes synchronously, so the next redraw reads the new values, and a null value
     * removes the key.
     */
    private fun save(config: String?, server: String?) = app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
        .putString("flutter.last_vpn_config", config).putString("flutter.last_vpn_server_name", server).commit()

    private fun place() = shadowOf(manager).createWidget(VpnWidgetProvider::class.java, R.layout.widget_vpn)

    /**
     * The !! fails the test at once if the rendered layout lacks the view.
     */
    private fun <T : View> view(id: Int, viewId: Int) = shadowOf(manager).getViewFor(id).findViewById<T>(viewId)!!

    private fun status(id: Int) = view<TextView>(id, R.id.widget_status)

    private fun server(id: Int) = view<TextView>(id, R.id.widget_server).text

    private fun root(id: Int) = view<LinearLayout>(id, R.id.widget_root)

    /**
     * Returns the drawable resource the dot's background came from, for comparison with
     * widget_dot_on or widget_dot_off.
     */
    private fun dot(id: Int) = shadowOf(view<View>(id, R.id.widget_dot).background).createdFromResId

    /**
     * Sizes are min width and height; the tests expect the widget to be redrawn for the new
     * options.
     */
    private fun resize(id: Int, width: Int, height: Int) = manager.updateAppWidgetOptions(id, Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
    })

    private fun tap(id: Int) {
        root(id).performClick()
        // Running work posted to the main looper makes sure the started activity or service is
        // recorded before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connect(id: Int, server: String?) = run {
        save("{}", server)
        // A null prepare result means consent is already granted; the consent test leaves this
        // unset.
        ShadowVpnService.setPrepareResult(null)
        tap(id)
        // The tap only records a start request, so its intent is built into a service here;
        // startCommand(0, 1) runs onStartCommand, which also redraws the widgets.
        Robolectric.buildService(SingBoxVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun placedWidgetShowsDisconnectedWithIcon() {
        val id = place()
        assertEquals("Отключено", status(id).text)
        assertEquals(0xFFFFFFFF.toInt(), status(id).currentTextColor)
        assertEquals("Нет сервера", server(id))
        assertNotNull(view<ImageView>(id, R.id.widget_icon).drawable)
    }

    @Test
    fun resizingSmallShowsTinyWithOffDotBeforeTall() {
        val id = place()
        // At 60 by 70 the small-size layout must be picked ahead of the tall one; while
        // disconnected, its dot is off.
        resize(id, 60, 70)
        assertEquals(R.drawable.widget_dot_off, dot(id))
    }

    @Test
    fun tapWithoutConfigOpensApp() {
        tap(place())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun tapWithoutConsentOpensAppToConnect() {
        save("{}", null)
        tap(place())
        assertEquals("manual_connect", shadowOf(app).nextStartedActivity.getStringExtra("tile_action"))
    }

    @Test
    fun tapWhenReadyStartsServiceThatConnects() {
        val id = place()
        val service = connect(id, "NL")
        assertEquals("{}", service.intent.getStringExtra("config"))
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals("Подключено", status(id).text)
        assertEquals(0xFF10B981.toInt(), status(id).currentTextColor)
        assertEquals("NL", server(id))
    }

    @Test
    fun tapWhileConnectedDisconnects() {
        val id = place()
        val service = connect(id, "NL").get()
        tap(id)
        // The tap only queues the disconnect intent; handing it to the same service object runs
        // it.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Отключено", status(id).text)
    }

    @Test
    fun updateAllRedrawsEveryWidget() {
        val ids = listOf(place(), place())
        save(null, "DE")
        WidgetUpdater.updateAll(app)
        for (id in ids) assertEquals("DE", server(id))
    }

    @Test
    fun layoutIsStandardWithoutSizeAndTallBeforeWide() {
        val id = place()
        assertEquals(2, root(id).childCount)
        // The default layout has two children; 250 by 300 gives a vertical layout, while 250 by
        // 100 gives a horizontal one with three.
        resize(id, 250, 300)
        assertEquals(LinearLayout.VERTICAL, root(id).orientation)
        resize(id, 250, 100)
        assertEquals(LinearLayout.HORIZONTAL, root(id).orientation)
        assertEquals(3, root(id).childCount)
    }

    @Test
    fun connectedWithoutNameLeavesServerEmptyAndDotOn() {
        val id = place()
        connect(id, null)
        // A null name while connected gives empty text, unlike the placeholder shown when
        // disconnected.
        assertEquals("", server(id))
        resize(id, 60, 60)
        assertEquals(R.drawable.widget_dot_on, dot(id))
    }
}

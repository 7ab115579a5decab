/*
 * Draws the home-screen VPN widget and makes a tap on it open ToggleActivity. Both onUpdate and
 * updateAll pass each widget id to updateWidget, which starts a main-thread coroutine, checks
 * whether the first tunnel from the tunnel manager is UP, builds a connected or disconnected look,
 * attaches the tap intent and pushes the views to AppWidgetManager. ToggleActivity calls updateAll
 * after changing the tunnel state, so every widget shows the new state.
 */
package org.amnezia.awg.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.Log
import android.widget.RemoteViews
import com.cevikvpn.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel

class VpnWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d("CevikVPN_Widget", "onUpdate виджета")
        for (widgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        /** Updates every placed widget of this provider. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // The ids are only those placed for this provider; if no widget is placed, the loop
            // does nothing.
            val widgetIds = manager.getAppWidgetIds(ComponentName(context, VpnWidgetProvider::class.java))
            for (widgetId in widgetIds) {
                updateWidget(context, manager, widgetId)
            }
        }

        fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
            // Each call launches its own coroutine, so updateAll returns before any widget has
            // been redrawn.
            CoroutineScope(Dispatchers.Main).launch {
                // Проверяем статус VPN
                val isConnected = try {
                    val tunnelManager = Application.getTunnelManager()
                    val tunnels = tunnelManager.getTunnels()
                    // Only the first tunnel counts; with no tunnels this is null, the comparison
                    // is false and the widget shows disconnected.
                    val tunnel = tunnels.firstOrNull()
                    tunnel?.state == Tunnel.State.UP
                } catch (e: Exception) {
                    // Any failure while reading the state is shown as disconnected.
                    false
                }

                // Строим View для Widget
                val views = RemoteViews(context.packageName, R.layout.widget_vpn)

                // Заголовок — всегда CevikVPN с разноцветным текстом
                views.setTextViewText(
                    R.id.widgetTitle,
                    Html.fromHtml(
                        "<font color=\"#1565C0\"><b>Cevik</b></font><font color=\"#C62828\"><b>VPN</b></font>",
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )

                if (isConnected) {
                    // VPN включён
                    views.setInt(R.id.widgetButton, "setBackgroundResource", R.drawable.widget_bg_on)
                    views.setImageViewResource(R.id.widgetButton, R.drawable.ic_widget_pause)
                    views.setTextViewText(R.id.widgetStatus, "Подключено")
                } else {
                    // VPN выключен
                    views.setInt(R.id.widgetButton, "setBackgroundResource", R.drawable.widget_bg_off)
                    views.setImageViewResource(R.id.widgetButton, R.drawable.ic_widget_play)
                    views.setTextViewText(R.id.widgetStatus, "Отключено")
                }

                // PendingIntent — что произойдёт при нажатии
                val intent = Intent(context, ToggleActivity::class.java)
                // Every widget id builds the same intent with request code 0, so all widgets share
                // one PendingIntent and FLAG_UPDATE_CURRENT refreshes it in place.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // The tap target is the root view, so a tap anywhere on the widget toggles, not
                // just the button.
                views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)

                // This replaces the whole view for this id, so title, button and status are all
                // set again on each update.
                manager.updateAppWidget(widgetId, views)

                Log.d("CevikVPN_Widget", "Виджет обновлён, VPN: ${if (isConnected) "UP" else "DOWN"}")
            }
        }
    }
}

/*
 * Draws the calendar home-screen widget: each instance gets a layout whose list is filled by
 * WidgetService, plus tap targets for the calendar, setup, refresh and each event row. onUpdate,
 * the refresh broadcast and SetupActivity all go through the same render-then-notify sequence.
 * That sequence ends by arming a one-shot alarm for just after midnight so the day list rolls
 * over. The alarm and the refresh button share one PendingIntent from refreshIntent, which is why
 * onDisabled can cancel the alarm by rebuilding it.
 */
package com.landeren.calendarwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;

/** The calendar widget: a list of upcoming days and events, refreshed on demand and after midnight. */
public class CalendarWidget extends AppWidgetProvider {

    /**
     * Custom broadcast action; it reaches this provider only through the explicit intents
     * refreshIntent builds.
     */
    static final String ACTION_REFRESH = "com.landeren.calendarwidget.REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, views(context, id));
        // Updating the views alone keeps the adapter's old rows; this call makes every instance's
        // list re-query WidgetService.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.list);
        // Each render re-arms the alarm; setting an alarm with an equal PendingIntent replaces the
        // earlier one rather than adding a second.
        scheduleMidnight(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes system widget broadcasts to onUpdate and the other callbacks; only
        // the custom action is handled here.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) refreshAll(context);
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        // Cancels the pending midnight alarm because refreshIntent yields an equal PendingIntent
        // (same request code, component and action) to the one it was set with.
        if (alarm != null) alarm.cancel(refreshIntent(context));
    }

    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName me = new ComponentName(context, CalendarWidget.class);
        // Empty when no calendar widget is placed; the loop then draws nothing, but the alarm is
        // still armed.
        int[] ids = manager.getAppWidgetIds(me);
        for (int id : ids) manager.updateAppWidget(id, views(context, id));
        manager.notifyAppWidgetViewDataChanged(ids, R.id.list);
        scheduleMidnight(context);
    }

    static RemoteViews views(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // The service streams the event list into the ListView. The intent data is
        // what makes Android treat each widget's service connection as distinct.
        Intent serve = new Intent(context, WidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        serve.setData(Uri.parse(serve.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.list, serve);
        views.setEmptyView(R.id.list, R.id.empty);

        // The empty view's text tells a saved link apart from no setup; it shows only while the
        // list has no rows.
        boolean connected = Store.link(context) != null;
        views.setTextViewText(R.id.empty, context.getString(
                connected ? R.string.loading : R.string.not_set_up));

        // Title opens the calendar; the empty state opens setup.
        views.setOnClickPendingIntent(R.id.header_title, PendingIntent.getActivity(context, 1,
                new Intent(Intent.ACTION_VIEW, Uri.parse(Store.APP_URL)),
                PendingIntent.FLAG_IMMUTABLE));

        // Request codes 1, 2 and 3 keep these activity PendingIntents distinct from each other.
        views.setOnClickPendingIntent(R.id.empty, PendingIntent.getActivity(context, 2,
                new Intent(context, SetupActivity.class),
                PendingIntent.FLAG_IMMUTABLE));

        views.setOnClickPendingIntent(R.id.refresh, refreshIntent(context));

        // Rows pick up their action from here: tapping an event opens its page.
        Intent tap = new Intent(context, OpenActivity.class);
        // Mutable so each row's fill-in intent can merge its own data into this template.
        views.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(context, 3, tap,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    private static PendingIntent refreshIntent(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
        // shared by the refresh button and the alarm.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, CalendarWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Re-render once just after midnight so "today" rolls over. */
    private static void scheduleMidnight(Context context) {
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        if (alarm == null) return;
        Calendar next = Calendar.getInstance();
        // Adding a day first keeps the target in the future even just after midnight: called at
        // 22:40 on 31 Dec, this becomes 00:01:00 on 1 Jan.
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        // RTC does not wake the device; a sleeping phone runs the refresh when it next wakes.
        alarm.set(AlarmManager.RTC, next.getTimeInMillis(), refreshIntent(context));
    }
}

/*
 * Draws the weather home-screen widget from the weather JSON that Store fetches and caches. load
 * first paints the cached read, or a status line, to every instance, then fetches a fresh read on
 * a worker thread and repaints. A failed fetch replaces the card only when nothing was cached.
 * views builds one RemoteViews for all instances from the now, day, hours, sensors and next
 * entries, with helpers for the sensor grid, label rows and forecast cells. When a broadcast
 * starts load, its goAsync PendingResult is finished on every path.
 */
package com.landeren.calendarwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** The weather card: today, the hours ahead, sensor readings and the next days. */
public class WeatherWidget extends AppWidgetProvider {

    /**
     * A separate action from the calendar's, so a tap here refreshes only this card.
     */
    static final String ACTION_REFRESH = "com.landeren.calendarwidget.WEATHER_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive while load's thread runs; load finishes it.
        load(context, goAsync());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) load(context, goAsync());
    }

    /** Show the cached weather at once, then fetch a fresh read in the background.
     *  The network failing is not a gap in the card — the last good read stands. */
    static void load(Context context, BroadcastReceiver.PendingResult pending) {
        // The application context outlives the receiver, so the worker thread can still use it
        // after onReceive returns.
        Context app = context.getApplicationContext();
        String link = Store.link(app);
        JSONObject cached = Store.cachedWeather(app);
        // The status text is drawn only when the cache has neither now nor day; otherwise the
        // cached card shows and the status is ignored.
        show(app, cached, app.getString(link == null ? R.string.not_set_up : R.string.loading));
        if (link == null) {
            // Without a link there is nothing to fetch, so the pending broadcast is released here.
            if (pending != null) pending.finish();
            return;
        }
        new Thread(() -> {
            try {
                show(app, Store.fetchWeather(app, link), null);
            } catch (Exception e) {
                // With a cached read on screen, a failure leaves that read in place rather than
                // swapping in an error.
                if (cached == null) {
                    show(app, null, "not_found".equals(e.getMessage())
                            ? "The widget link was turned off. Make a new one in the calendar\u2019s Settings."
                            : "Couldn\u2019t load the weather. Tap refresh to try again.");
                }
            } finally {
                // In finally so the broadcast is released after success and failure alike.
                if (pending != null) pending.finish();
            }
        }).start();
    }

    private static void show(Context context, JSONObject weather, String status) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WeatherWidget.class));
        // With no weather widget placed there is nothing to draw, so the views are not built at
        // all.
        if (ids.length == 0) return;
        RemoteViews views = views(context, weather, status);
        // Every instance gets the same views; unlike the calendar there is no per-instance state.
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    private static RemoteViews views(Context context, JSONObject weather, String status) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // Request codes 10 and 11 keep these apart from the calendar widget's PendingIntents.
        views.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(context, 10,
                new Intent(context, WeatherWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The card opens the calendar, or setup if there is nothing to read yet.
        Intent open = Store.link(context) == null
                ? new Intent(context, SetupActivity.class)
                : new Intent(context, OpenActivity.class).setData(Uri.parse(Store.APP_URL));
        views.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(context, 11, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        JSONObject now = weather == null ? null : weather.optJSONObject("now");
        JSONObject today = weather == null ? null : weather.optJSONObject("day");
        // A read holding neither block shows only the status line; a fresh fetch passes a null
        // status, which falls back to the loading text.
        if (now == null && today == null) {
            views.setViewVisibility(R.id.w_body, View.GONE);
            views.setViewVisibility(R.id.w_status, View.VISIBLE);
            views.setTextViewText(R.id.w_status, status != null ? status : context.getString(R.string.loading));
            return views;
        }
        views.setViewVisibility(R.id.w_status, View.GONE);
        views.setViewVisibility(R.id.w_body, View.VISIBLE);

        // weather is non-null here because now or today was read from it.
        views.setTextViewText(R.id.w_place, weather.optString("place", context.getString(R.string.weather_place)));

        // Today's forecast leads when there is one; otherwise the current reading.
        if (today != null) {
            views.setTextViewText(R.id.w_icon, today.optString("icon"));
            // Example: max 7, min 1 and text Cloudy read 7° / 1° · Cloudy.
            views.setTextViewText(R.id.w_now, today.optInt("max") + "\u00b0 / " + today.optInt("min")
                    + "\u00b0 \u00b7 " + today.optString("text"));
            double rain = today.optDouble("rain", 0);
            // Example: rain 2.5, wind 6 and a current temp of 3 give Rain 2.5 mm · wind up to 6
            // m/s · now 3°; rain 0 or missing gives No rain expected.
            views.setTextViewText(R.id.w_today, (rain > 0 ? "Rain " + fmt(rain) + " mm" : "No rain expected")
                    + " \u00b7 wind up to " + today.optInt("wind") + " m/s"
                    + (now != null ? " \u00b7 now " + now.optInt("temp") + "\u00b0" : ""));
        } else if (now != null) {
            views.setTextViewText(R.id.w_icon, now.optString("icon"));
            views.setTextViewText(R.id.w_now, now.optInt("temp") + "\u00b0 \u00b7 " + now.optString("text"));
            // Emptied so the today line shows nothing when only the current reading exists.
            views.setTextViewText(R.id.w_today, "");
        }

        // Cleared before adding, so the container holds only this read's cells.
        views.removeAllViews(R.id.w_hours);
        JSONArray hours = weather.optJSONArray("hours");
        if (hours != null) {
            for (int i = 0; i < hours.length(); i++) {
                JSONObject hour = hours.optJSONObject(i);
                // Entries that are not objects are skipped rather than drawn blank.
                if (hour == null) continue;
                // %02d pads the hour, so 7 becomes 07.
                views.addView(R.id.w_hours, cell(context,
                        String.format("%02d", hour.optInt("h")),
                        hour.optString("icon"),
                        hour.optInt("temp") + "\u00b0"));
            }
        }

        sensors(context, views, weather.optJSONObject("sensors"));

        views.removeAllViews(R.id.w_days);
        JSONArray next = weather.optJSONArray("next");
        if (next != null) {
            // At most five days are shown, however many the array holds.
            for (int i = 0; i < Math.min(next.length(), 5); i++) {
                JSONObject day = next.optJSONObject(i);
                if (day == null) continue;
                // weekday is taken mod 7 into WEEKDAYS, so both 0 and 7 show Sun.
                views.addView(R.id.w_days, cell(context,
                        WEEKDAYS[day.optInt("weekday") % 7],
                        day.optString("icon"),
                        day.optInt("max") + "\u00b0 " + day.optInt("min") + "\u00b0"));
            }
        }
        return views;
    }

    /** Sensor readings grouped outdoors, then indoors. Indoors and outdoors never share a row. */
    private static void sensors(Context context, RemoteViews views, JSONObject groups) {
        views.removeAllViews(R.id.w_sensors);
        if (groups == null) return;
        // Fixed order: outdoors before indoors, each group under its own label and starting its
        // own rows.
        String[][] order = {{"outside", "Outdoors"}, {"inside", "Indoors"}};
        for (String[] where : order) {
            JSONArray group = groups.optJSONArray(where[0]);
            // A missing or empty group gets no label either.
            if (group == null || group.length() == 0) continue;
            views.addView(R.id.w_sensors, label(context, where[1]));
            // Four per row, padded with invisible tiles.
            for (int i = 0; i < group.length(); i += 4) {
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.sensor_row);
                // Example: five sensors make two rows, the second holding one tile and three
                // blanks, so the columns stay lined up.
                for (int j = i; j < i + 4; j++)
                    row.addView(R.id.s_row, tile(context, j < group.length() ? group.optJSONObject(j) : null));
                views.addView(R.id.w_sensors, row);
            }
        }
        // Quiet sensors stay visible so a dead battery is caught, not hidden.
        JSONArray silent = groups.optJSONArray("silent");
        if (silent != null && silent.length() > 0) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < silent.length(); i++)
                names.append(i > 0 ? ", " : "").append(silent.optString(i));
            views.addView(R.id.w_sensors, label(context, "No readings lately: " + names + ". Check the batteries."));
        }
    }

    private static RemoteViews label(Context context, String text) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.sensor_label);
        v.setTextViewText(R.id.s_label, text);
        return v;
    }

    private static RemoteViews tile(Context context, JSONObject sensor) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.sensor_cell);
        if (sensor == null) {
            // INVISIBLE rather than GONE, so the padding tile still takes up its column's width.
            v.setViewVisibility(R.id.s_cell, View.INVISIBLE);
            return v;
        }
        // Stale readings get a muted colour and show their age; the temperature string is printed
        // as given.
        boolean stale = sensor.optBoolean("stale");
        v.setTextViewText(R.id.s_name, sensor.optString("name"));
        v.setTextViewText(R.id.s_temp, sensor.optString("temp") + "\u00b0");
        v.setTextColor(R.id.s_temp, context.getColor(stale ? R.color.muted : R.color.ink));
        StringBuilder sub = new StringBuilder();
        // isNull is true for a missing key as well as for JSON null, so sensors without humidity
        // show no percent part.
        if (!sensor.isNull("humidity")) sub.append(sensor.optInt("humidity")).append(" %");
        // A separator is added only when something already precedes it, so a stale sensor with no
        // humidity shows just its age.
        if (stale) sub.append(sub.length() > 0 ? " \u00b7 " : "").append(sensor.optString("age"));
        if (sensor.optBoolean("low")) sub.append(sub.length() > 0 ? " \u00b7 " : "").append("\uD83D\uDD0B low");
        v.setTextViewText(R.id.s_sub, sub.toString());
        return v;
    }

    /**
     * Indexed from Sunday at 0, matching the mod 7 in views.
     */
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private static RemoteViews cell(Context context, String label, String icon, String temp) {
        RemoteViews c = new RemoteViews(context.getPackageName(), R.layout.weather_cell);
        c.setTextViewText(R.id.c_label, label);
        c.setTextViewText(R.id.c_icon, icon);
        c.setTextViewText(R.id.c_temp, temp);
        return c;
    }

    private static String fmt(double v) {
        // Whole values drop the decimal and others round to one place: 3.0 gives 3, and 2.46 gives
        // 2.5.
        return v == Math.floor(v) ? String.valueOf((int) v) : String.valueOf(Math.round(v * 10) / 10.0);
    }
}

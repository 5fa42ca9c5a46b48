/*
 * Supplies the rows of a home-screen widget's scrolling list of calendar days and events. The
 * service hands out a factory that, on each data-set change, gets a JSON feed through Store and
 * flattens it into Row values: a day header, then that day's events or a single note. getViewAt
 * turns each Row into RemoteViews according to its layout, and rows that carry a link get a
 * fill-in intent. The shared rows list is replaced only after a new list is fully built.
 */
package com.landeren.calendarwidget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent i) {
        // The factory keeps this context for package name, colors and Store calls throughout its
        // life.
        return new Rows(getApplicationContext());
    }

    /**
     * Indexed by the feed's weekday modulo 7, so 0 and 7 both give Sun.
     */
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * One list entry; layout picks the row kind, sub is the holiday line for headers or the time
     * and details line for events, and open is the click URL or null for no click.
     */
    private static final class Row {
        final int layout;
        final String text;
        final String sub;
        final String color;
        final String open;
        final boolean busy;

        Row(int layout, String text, String sub, String color, String open, boolean busy) {
            this.layout = layout;
            this.text = text;
            this.sub = sub;
            this.color = color;
            this.open = open;
            this.busy = busy;
        }
    }

    private static final class Rows implements RemoteViewsFactory {
        private final Context c;
        private final List<Row> rows = new ArrayList<>();

        Rows(Context c) {
            this.c = c;
        }

        @Override public void onCreate() {}
        @Override public void onDestroy() { rows.clear(); }
        @Override public int getCount() { return rows.size(); }
        /**
         * Positions double as ids, which is why ids are declared unstable: each refresh rebuilds
         * the list.
         */
        @Override public long getItemId(int p) { return p; }
        @Override public boolean hasStableIds() { return false; }
        /**
         * Must cover every layout getViewAt can produce: row_day, row_note and row_event.
         */
        @Override public int getViewTypeCount() { return 3; }

        // Fetches the feed; on failure falls back to the cached copy, or a note row.
        @Override
        public void onDataSetChanged() {
            // Building into a local list keeps rows unchanged until the new content is complete.
            List<Row> out = new ArrayList<>();
            String link = Store.link(c);
            JSONObject data = null;
            // With no stored link nothing is fetched and the list ends up empty.
            if (link != null) {
                try {
                    data = Store.fetch(c, link);
                } catch (Exception e) {
                    // Any exception from the fetch falls back to the cache; the error note appears
                    // only when no cached copy exists.
                    data = Store.cached(c);
                    if (data == null) {
                        // An exception message of exactly "not_found" selects the link-disabled
                        // text; every other failure gets the retry text.
                        String msg = "not_found".equals(e.getMessage())
                                ? "The widget link was turned off. Make a new one in the "
                                    + "calendar\u2019s Settings."
                                : "Couldn\u2019t load the calendar. Tap refresh to try again.";
                        out.add(new Row(R.layout.row_note, msg, null, null, null, false));
                    }
                }
            }
            if (data != null) build(data, out);

            rows.clear();
            rows.addAll(out);
        }

        private void build(JSONObject data, List<Row> out) {
            JSONArray days = data.optJSONArray("days");
            if (days == null) return;
            // Compared with each day's date so that today keeps its header even with no events or
            // holidays.
            String today = data.optString("today");

            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i);
                if (day == null) continue;
                String date = day.optString("date");
                JSONArray events = day.optJSONArray("events");
                JSONArray hols = day.optJSONArray("holidays");

                // Only days that have something; today is the one
                // exception, shown as a header even when empty.
                if ((events == null || events.length() == 0)
                        && (hols == null || hols.length() == 0)
                        && !date.equals(today)) continue;

                // The date is split on dashes and its last two parts parsed as numbers, so a date
                // ending "-03-05" with weekday 2 gives "Tue 5.3.".
                String[] dmy = date.split("-");
                String label = WEEKDAYS[day.optInt("weekday") % 7] + " "
                        + Integer.parseInt(dmy[2]) + "." + Integer.parseInt(dmy[1]) + ".";
                // The prefix depends on array position, not on matching today: index 0 becomes
                // Today and index 1 Tomorrow.
                if (i == 0) label = "Today \u00b7 " + label;
                else if (i == 1) label = "Tomorrow \u00b7 " + label;

                StringBuilder hol = new StringBuilder();
                if (hols != null) {
                    for (int h = 0; h < hols.length(); h++) {
                        if (hol.length() > 0) hol.append(" \u00b7 ");
                        hol.append(hols.optJSONObject(h).optString("name"));
                    }
                }
                // This day link is reused by the header, the empty-day note and, with an event key
                // added, each event.
                String openDay = Store.APP_URL + "?date=" + date;
                out.add(new Row(R.layout.row_day, label, hol.toString(), null, openDay, false));

                if (events == null || events.length() == 0) {
                    out.add(new Row(R.layout.row_note, "Nothing planned", null, null, openDay, false));
                    continue;
                }
                for (int e = 0; e < events.length(); e++) {
                    JSONObject ev = events.optJSONObject(e);
                    if (ev == null) continue;
                    // allDay takes precedence, so an all-day event's time field is ignored.
                    String time = ev.optBoolean("allDay") ? "All day" : ev.optString("time");
                    StringBuilder sub = new StringBuilder(time);
                    for (String part : new String[]{ev.optString("location"), ev.optString("person")}) {
                        if (!part.isEmpty()) {
                            // A separator is added only after existing text, so an empty time with
                            // person P yields "P", while "10:00" with P yields "10:00 · P".
                            if (sub.length() > 0) sub.append(" \u00b7 ");
                            sub.append(part);
                        }
                    }
                    // Events whose source equals this one value get a football symbol before the
                    // title.
                    String title = ("palloliitto".equals(ev.optString("source")) ? "\u26bd " : "")
                            + ev.optString("title");
                    // Link to the day's page with the event's key.
                    String open = openDay + "&event=" + Uri.encode(ev.optString("key"));
                    out.add(new Row(R.layout.row_event, title, sub.toString(),
                            ev.optString("color"), open, ev.optBoolean("busy")));
                }
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Returns null for a position past the end, which can happen if the list shrank during
            // a refresh.
            if (position >= rows.size()) return null;
            Row r = rows.get(position);
            RemoteViews rv = new RemoteViews(c.getPackageName(), r.layout);
            if (r.layout == R.layout.row_day) {
                rv.setTextViewText(R.id.day, r.text);
                rv.setTextViewText(R.id.hol, r.sub);
            } else if (r.layout == R.layout.row_note) {
                rv.setTextViewText(R.id.note, r.text);
            } else {
                rv.setTextViewText(R.id.title, r.text);
                rv.setTextViewText(R.id.sub, r.sub);
                // The color name from the feed tints the event's bar through setColorFilter.
                rv.setInt(R.id.bar, "setColorFilter", c.getColor(color(r.color)));
                // Busy events get the muted title color, others the normal ink color.
                rv.setTextColor(R.id.title, c.getColor(r.busy ? R.color.muted : R.color.ink));
            }
            // Fill-in intent: merges with the PendingIntent template set on
            // the collection.
            if (r.open != null) {
                Intent fill = new Intent().setData(Uri.parse(r.open));
                // Note rows attach the click to their note view; day and event rows attach it to
                // the row view.
                rv.setOnClickFillInIntent(r.layout == R.layout.row_note ? R.id.note : R.id.row, fill);
            }
            return rv;
        }

        /**
         * Null lets the widget host show its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }

        /**
         * Maps a feed color name to a resource; null or any unrecognised name falls back to blue.
         */
        private static int color(String name) {
            if (name == null) return R.color.ev_blue;
            switch (name) {
                case "violet": return R.color.ev_violet;
                case "green":  return R.color.ev_green;
                case "amber":  return R.color.ev_amber;
                case "rose":   return R.color.ev_rose;
                case "teal":   return R.color.ev_teal;
                case "slate":  return R.color.ev_slate;
                default:       return R.color.ev_blue;
            }
        }
    }
}

/*
 * Robolectric tests of the calendar widget's list. Each test places a widget in setup, stores a
 * link and fills the list through Phone.fill, then compares each row's visible texts joined by " |
 * ". They cover the sample feed grouped by day, the cached feed drawn when a fetch fails, and the
 * note rows shown when there is neither a feed nor a cache.
 */
package com.landeren.calendarwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The calendar widget's list, filled from WidgetService as the home screen fills it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Expected labels are built from this date, just as the endpoint builds its feed from the
     * current date.
     */
    private final LocalDate today = LocalDate.now();
    private int id;
    private ListView list;

    @Before
    public void placeWidget() throws Exception {
        Phone.endpoint();
        id = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        list = widgets.getViewFor(id).findViewById(R.id.list);
    }

    private List<String> rows(String link) {
        Store.setLink(app, link);
        return Phone.fill(app, list, id);
    }

    /** The day label as the widget writes it, such as Fri 18.12. */
    private String day(int offset) {
        // For example, day(3) on Monday 1 June gives Thu 4.6., with no leading zeros.
        LocalDate date = today.plusDays(offset);
        return date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " "
                + date.getDayOfMonth() + "." + date.getMonthValue() + ".";
    }

    @Test
    public void sampleFeedIsListedByDay() {
        // Days with no events and no holidays are left out, so days 2 and 4 do not appear. A
        // listed day without events, here day 3 with only a holiday, is followed by Nothing
        // planned. Today and tomorrow get a word in front of the date.
        assertEquals(List.of(
                "Today \u00b7 " + day(0),
                "Book fair | All day \u00b7 City library",
                "Team stand-up | 09:30 \u00b7 Room 4 \u00b7 Anna",
                "Tomorrow \u00b7 " + day(1) + " | Name day: Leo \u00b7 Flag day",
                "\u26bd Football practice | 18:00 \u00b7 Field 2 \u00b7 Leo",
                day(3) + " | Midwinter holiday",
                "Nothing planned",
                day(5),
                "Lunch with Mia | 12:00"), rows(Phone.LINK));

        // Colour by name, blue where the event has none; busy events get the muted title.
        assertEquals(tint(R.color.ev_green), ((ImageView) list.getChildAt(2).findViewById(R.id.bar)).getColorFilter());
        // Rows 2 and 8 are today's second event and day 5's only event.
        assertEquals(tint(R.color.ev_blue), ((ImageView) list.getChildAt(8).findViewById(R.id.bar)).getColorFilter());
        assertEquals(app.getColor(R.color.muted), ((TextView) list.getChildAt(2).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.ink), ((TextView) list.getChildAt(8).findViewById(R.id.title)).getCurrentTextColor());
    }

    private PorterDuffColorFilter tint(int color) {
        // The filter is built the way the bar is expected to be tinted, so equality with the
        // ImageView's filter compares both colour and mode.
        return new PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void failedFetchDrawsTheCachedFeedWithTodayKeptWhenEmpty() {
        // The cache has a fixed date; the rendered Today label follows its today field rather than
        // the clock, and weekday 0 gives Sun.
        app.getSharedPreferences("widget", 0).edit().putString("data", "{\"today\":\"2026-12-06\",\"days\":["
                + "{\"date\":\"2026-12-06\",\"weekday\":0,\"events\":[],\"holidays\":[]},"
                + "{\"date\":\"2026-12-07\",\"weekday\":1,\"events\":[],\"holidays\":[]},"
                + "{\"date\":\"2026-12-08\",\"weekday\":2,\"events\":[{\"title\":\"Dentist\",\"time\":\"\"}]}]}").commit();

        // The empty 7th is dropped, but the empty today is kept with Nothing planned. An event
        // with an empty time shows only its title.
        assertEquals(List.of("Today \u00b7 Sun 6.12.", "Nothing planned", "Tue 8.12.", "Dentist"), rows(Phone.DEAD));
    }

    @Test
    public void withNoCacheA404GivesTheTurnedOffNoteAndOtherFailuresTheRetryNote() {
        // With no cache, a 404 and a failed connection each produce a single note row with
        // different wording.
        assertEquals(List.of("The widget link was turned off. Make a new one in the calendar\u2019s Settings."),
                rows(Phone.DEAD));
        assertEquals(List.of("Couldn\u2019t load the calendar. Tap refresh to try again."), rows(Phone.UNREACHABLE));
    }
}

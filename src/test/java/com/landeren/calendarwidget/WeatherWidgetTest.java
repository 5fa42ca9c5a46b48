/*
 * Robolectric tests of the weather widget. Each test places the widget through Phone.settle, which
 * waits for the app's background threads to end and runs what they post to the main looper, then
 * reads the card's views. They cover a full card from the local endpoint, the status line when
 * there is nothing to show, a cached card kept after a failed fetch, and where a tap on the card
 * leads.
 */
package com.landeren.calendarwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The id is a field because the settle lambda cannot assign a local; the tap test reads it
     * again after a reload.
     */
    private int id;

    @Before
    public void endpoint() throws Exception {
        Phone.endpoint();
    }

    /** Places the weather widget, whose update loads the card in the background. */
    private View place() {
        // The provider's update starts the load, so reading the view before settling could show a
        // card that is not yet drawn.
        Phone.settle(() -> id = widgets.createWidget(WeatherWidget.class, R.layout.weather_widget));
        return widgets.getViewFor(id);
    }

    private static String text(View card, int id) {
        return Phone.texts(card.findViewById(id));
    }

    @Test
    public void cardFromTheEndpoint() {
        Store.setLink(app, Phone.LINK);
        View card = place();

        // Once a card is drawn, the status line is gone, not merely empty.
        assertEquals(View.GONE, card.findViewById(R.id.w_status).getVisibility());
        assertEquals("Espoo", text(card, R.id.w_place));
        assertEquals("\u2601 | 4\u00b0 / -2\u00b0 \u00b7 Cloudy", text(card, R.id.w_icon) + " | " + text(card, R.id.w_now));
        // The "now" temperature is matched loosely because the endpoint takes it from the current
        // hour's entry in the day's forecast.
        assertTrue(text(card, R.id.w_today).matches("Rain 1\\.5 mm \u00b7 wind up to 6 m/s \u00b7 now -?\\d+\u00b0"));
        // Six hour tiles, matching the endpoint's HOURS_AHEAD.
        assertEquals(6, ((ViewGroup) card.findViewById(R.id.w_hours)).getChildCount());
        // Six days ahead in the data, five on the card.
        ViewGroup days = card.findViewById(R.id.w_days);
        assertEquals(5, days.getChildCount());
        // The weekday depends on the run date, so it is matched by pattern.
        assertTrue(Phone.texts(days.getChildAt(0)).matches("(Sun|Mon|Tue|Wed|Thu|Fri|Sat) \\| \u2600 \\| 4\u00b0 -3\u00b0"));

        // Outdoors, then indoors, four tiles a row, the last row padded; stale readings muted.
        ViewGroup sensors = card.findViewById(R.id.w_sensors);
        // Sensors silent for SILENT minutes or more get no tile and are only named in the closing
        // note. A reading older than STALE shows its age in whole hours, minutes / 60.
        assertEquals("Outdoors | Balcony | 0.4\u00b0 | 86 % | Yard | -1.2\u00b0 | 3 h ago \u00b7 \uD83D\uDD0B low"
                + " | Indoors | Living room | 21.6\u00b0 | 38 % | Kitchen | 22.1\u00b0 | 41 % | Bedroom | 19.5\u00b0 | 44 %"
                + " | Hall | 20.2\u00b0 | Cellar | 9.8\u00b0 | 70 %"
                + " | No readings lately: Sauna. Check the batteries.", Phone.texts(sensors));
        // Six children: the outdoors heading and row, the indoors heading, two indoor rows, and
        // the note.
        assertEquals(6, sensors.getChildCount());
        ViewGroup lastRow = (ViewGroup) sensors.getChildAt(4);
        assertEquals(4, lastRow.getChildCount());
        // Five indoor tiles fill one row of four and leave one tile in the next row. Its empty
        // slots are INVISIBLE rather than GONE, so they keep their space.
        assertEquals(View.INVISIBLE, lastRow.getChildAt(3).getVisibility());
        ViewGroup outdoors = (ViewGroup) sensors.getChildAt(1);
        assertEquals(app.getColor(R.color.ink), ((TextView) outdoors.getChildAt(0).findViewById(R.id.s_temp)).getCurrentTextColor());
        // The first outdoor tile is fresh and inked; the second holds the stale reading and is
        // muted.
        assertEquals(app.getColor(R.color.muted), ((TextView) outdoors.getChildAt(1).findViewById(R.id.s_temp)).getCurrentTextColor());
    }

    @Test
    public void withNothingToShowTheStatusLineShows() {
        View card = place();
        // With no link stored, the card shows only the header labels and the setup prompt.
        assertEquals("Home | Refresh | Not set up yet. Tap here to set up.", Phone.texts(card));

        Store.setLink(app, Phone.DEAD);
        // The endpoint answers 404 for this token, and with no cached card the status line shows
        // the turned-off message.
        Phone.settle(() -> WeatherWidget.load(app, null));
        assertEquals("The widget link was turned off. Make a new one in the calendar\u2019s Settings.",
                text(card, R.id.w_status));
    }

    @Test
    public void failedRefreshKeepsTheCachedCard() {
        // The cached card is seeded under the preference file widget, key weather. It has no rain
        // field, which tests the no-rain wording.
        app.getSharedPreferences("widget", 0).edit().putString("weather", "{\"place\":\"Oulu\","
                + "\"now\":{\"temp\":-4},\"day\":{\"icon\":\"\u2600\",\"max\":-2,\"min\":-9,\"text\":\"Clear\",\"wind\":3}}").commit();
        // Nothing listens at this address, so the fetch fails and the cached card must stay on
        // screen with no status line.
        Store.setLink(app, Phone.UNREACHABLE);
        View card = place();

        assertEquals("Oulu", text(card, R.id.w_place));
        assertEquals("No rain expected \u00b7 wind up to 3 m/s \u00b7 now -4\u00b0", text(card, R.id.w_today));
        assertEquals(View.GONE, card.findViewById(R.id.w_status).getVisibility());
    }

    @Test
    public void tappingTheCardOpensSetupOrTheCalendar() {
        // Without a link, tapping the card opens setup.
        place().findViewById(R.id.w_root).performClick();
        assertEquals(new ComponentName(app, SetupActivity.class), shadowOf(app).getNextStartedActivity().getComponent());

        Store.setLink(app, Phone.LINK);
        Phone.settle(() -> WeatherWidget.load(app, null));
        // The view is read again because the reload redraws the widget with a new tap target.
        widgets.getViewFor(id).findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, OpenActivity.class), open.getComponent());
        assertEquals(Store.APP_URL, open.getDataString());
    }
}

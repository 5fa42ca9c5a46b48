/*
 * Robolectric tests of the calendar widget, driven the way a home screen would drive it. Widgets
 * are placed through the shadow widget manager, their views are clicked, broadcasts are sent, and
 * the main looper is idled before anything is read. The tests cover four things: the redraw and
 * the alarm after a refresh, cancelling the alarm when the last widget goes, an event tap passing
 * through OpenActivity, and the title and empty-text taps.
 */
package com.landeren.calendarwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both shadows come from the same application, so they see the views and alarms the provider
     * registers.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Phone.texts returns an empty string for a hidden view, so comparing against a message also
     * checks that the message is visible.
     */
    private String empty(int id) {
        return Phone.texts(widgets.getViewFor(id).findViewById(R.id.empty));
    }

    @Test
    public void refreshRedrawsEveryWidgetAndArmsTheAlarmForJustAfterMidnight() {
        int first = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        // Two widgets are placed so the test can show that a click on one redraws both; before a
        // link is stored, the empty view holds the setup prompt.
        int second = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        assertEquals("Not set up yet. Tap here to set up.", empty(second));

        Store.setLink(app, Phone.LINK);
        widgets.getViewFor(first).findViewById(R.id.refresh).performClick();
        // Idling delivers what the click sent. The test does not use Phone.settle, so it reads the
        // loading state rather than any fetched result.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Loading…", empty(first));
        assertEquals("Loading…", empty(second));
        // If today is the 5th, the expected trigger is the 6th at 00:01:00 local time.
        long midnight = LocalDate.now().plusDays(1).atTime(0, 1)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Calendar.getInstance keeps the milliseconds of now.
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
        // For example, now at 14:22:07.350 gives 00:01:00.350 tomorrow, which is inside the
        // one-second window.
        assertTrue(at >= midnight && at < midnight + 1000);
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarm() {
        widgets.createWidget(CalendarWidget.class, R.layout.widget);
        // Placing one widget is enough to arm exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The disable broadcast names the provider class explicitly, and idling delivers it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, CalendarWidget.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void tappingAnEventOpensItsPageThroughOpenActivity() throws Exception {
        // The rows come from a real fetch; Phone.endpoint starts the endpoint only if nothing
        // already answers on localhost port 443.
        Phone.endpoint();
        Store.setLink(app, Phone.LINK);
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        ListView list = widgets.getViewFor(id).findViewById(R.id.list);
        // Row 4 is tomorrow's first event, after today's header, today's two events and tomorrow's
        // header.
        assertTrue(Phone.fill(app, list, id).get(4).contains("Football practice"));

        // The item click fires the list's template intent merged with the row's fill-in data,
        // which Phone.fill bound by marking rows as collection children.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, OpenActivity.class), tap.getComponent());

        // Building the activity with the captured intent runs its onCreate, which starts the view
        // intent and then finishes.
        Activity open = Robolectric.buildActivity(OpenActivity.class, tap).setup().get();
        Intent page = shadowOf(open).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page carries tomorrow's date and the event key, with its space percent-encoded as
        // %20.
        assertEquals("https://calendar.example/?date=" + LocalDate.now().plusDays(1) + "&event=practice%2012",
                page.getDataString());
        assertTrue(open.isFinishing());
    }

    @Test
    public void titleOpensTheCalendarAndTheEmptyTextOpensSetup() {
        View widget = widgets.getViewFor(widgets.createWidget(CalendarWidget.class, R.layout.widget));

        // The title opens Store.APP_URL directly, without going through OpenActivity.
        widget.findViewById(R.id.header_title).performClick();
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertEquals(Store.APP_URL, calendar.getDataString());

        // With no link stored, the empty text leads to setup.
        widget.findViewById(R.id.empty).performClick();
        assertEquals(new ComponentName(app, SetupActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    }
}

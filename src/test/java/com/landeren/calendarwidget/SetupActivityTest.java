/*
 * Robolectric tests of the setup screen against the local endpoint. A link is either pasted and
 * saved through Phone.save, or the screen is opened as a widget's configuration step through
 * Phone.configure. The tests check the status line, what Store keeps, and the result handed back
 * to the home screen. Each test starts the endpoint first, because saving checks a link by
 * fetching it.
 */
package com.landeren.calendarwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void endpoint() throws Exception {
        Phone.endpoint();
    }

    /** Saves link from setup, pasted with the white space a copy can bring. */
    private Activity save(String link) {
        // The leading space and trailing newline check that both the field and the stored link
        // come out trimmed.
        return Phone.save(app, " " + link + "\n");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void goodLinkIsCheckedSavedAndRedrawsBothWidgets() {
        int calendar = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        // One widget of each kind is placed, so the test can see that a single save redraws both.
        int weather = widgets.createWidget(WeatherWidget.class, R.layout.weather_widget);
        Activity setup = save(Phone.LINK);

        assertEquals(Phone.LINK, text(setup, R.id.link));
        // The status text is passed as the assertion message, so a failure shows what the screen
        // said.
        assertTrue(text(setup, R.id.status), text(setup, R.id.status).startsWith("Saved."));
        assertEquals(Phone.LINK, Store.link(app));
        // Opened from the launcher, setup stays open after saving.
        assertFalse(setup.isFinishing());
        assertEquals("Loading…", Phone.texts(widgets.getViewFor(calendar).findViewById(R.id.empty)));
        // The place name on the weather card proves its fetch finished within Phone.settle.
        assertEquals("Espoo", Phone.texts(widgets.getViewFor(weather).findViewById(R.id.w_place)));
    }

    @Test
    public void malformedLinkGetsTheShapeMessageAndFetchesNothing() {
        // An extra view parameter makes the link fail the shape check, so neither the cache nor
        // the link is written.
        Activity setup = save(Phone.LINK + "&view=weather");

        assertTrue(text(setup, R.id.status).startsWith("That isn\u2019t a widget link."));
        assertNull(Store.cached(app));
        assertNull(Store.link(app));
    }

    @Test
    public void tokenTheEndpointLacksIsNotSaved() {
        // The endpoint answers 404 for this token, and the status line reports that as a link that
        // no longer works.
        Activity setup = save(Phone.DEAD);

        assertTrue(text(setup, R.id.status).startsWith("That link doesn\u2019t work any more."));
        assertNull(Store.link(app));
    }

    @Test
    public void addingTheWidgetWithALinkSavedDrawsItAndReturnsOkAtOnce() {
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        Store.setLink(app, Phone.LINK);
        // With a link already stored, the configuration step finishes at once with RESULT_OK and
        // the widget id, which a home screen needs in order to keep the widget.
        Activity setup = Phone.configure(id);

        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Loading…", Phone.texts(widgets.getViewFor(id).findViewById(R.id.empty)));
    }

    @Test
    public void addingTheWidgetWithoutALinkShowsTheFormAndBackingOutCancels() {
        int id = widgets.createWidget(CalendarWidget.class, R.layout.widget);
        Activity setup = Phone.configure(id);

        assertFalse(setup.isFinishing());
        assertEquals("", text(setup, R.id.link));
        // Backing out has to return RESULT_CANCELED with the same id, which tells the home screen
        // to drop the widget.
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}

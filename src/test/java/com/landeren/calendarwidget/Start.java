/*
 * The start: runs the app under Robolectric, its host here, as a phone would on the link given as
 * -Dlink, and prints what a user sees. It is not one of the tests; the README gives its command.
 */
package com.landeren.calendarwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

        // The launcher opens setup; the link is pasted from the clipboard and saved.
        Activity setup = Phone.save(app, System.getProperty("link"));
        System.out.println("Setup: " + Phone.texts(setup.findViewById(R.id.status)));

        // The home screen adds the calendar widget through its configuration step.
        int calendar = home.createWidget(CalendarWidget.class, R.layout.widget);
        Activity configure = Phone.configure(calendar);
        System.out.println("Calendar widget: " + (shadowOf(configure).getResultCode() == Activity.RESULT_OK
                ? "added" : "configuration screen still open"));
        View widget = home.getViewFor(calendar);
        System.out.println("  " + Phone.texts(widget.findViewById(R.id.header)));
        ListView list = widget.findViewById(R.id.list);
        for (String row : Phone.fill(app, list, calendar)) System.out.println("  " + row);
        if (list.getChildCount() == 0) System.out.println("  " + Phone.texts(widget.findViewById(R.id.empty)));

        int[] weather = new int[1];
        Phone.settle(() -> weather[0] = home.createWidget(WeatherWidget.class, R.layout.weather_widget));
        System.out.println("Weather widget:\n  " + Phone.texts(home.getViewFor(weather[0])));
    }
}

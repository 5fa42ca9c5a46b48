/*
 * The target of the widgets' taps: CalendarWidget's row template, whose fill-in intents carry each
 * day's or event's page as data, and the weather card, whose intent carries Store.APP_URL. It opens
 * that page and closes again, so nothing of it shows.
 */
package com.landeren.calendarwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opens the page in its intent's data. */
public class OpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()));
        finish();
    }
}

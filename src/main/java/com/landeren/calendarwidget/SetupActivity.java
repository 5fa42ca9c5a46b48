/*
 * Takes a pasted widget link, checks its shape, test-fetches it on a background thread and only
 * then saves it and redraws both widgets. Launched with a widget id, it acts as that widget's
 * configuration step and must return RESULT_OK or RESULT_CANCELED carrying the id. Launched
 * without an id, it just edits the saved link and stays open. finishWith is the single exit that
 * renders the new widget before reporting success.
 */
package com.landeren.calendarwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/** Lets the user paste the widget link, checks it and saves it. Also serves as the
 *  calendar widget's configuration screen. */
public class SetupActivity extends Activity {

    private EditText link;
    private TextView status;
    private Button save;
    /**
     * Stays INVALID_APPWIDGET_ID when the screen was not opened for a new widget; onCreate and
     * check branch on this.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_setup);

        // Opened from the widget's picker: that job is finished once a link is set.
        // Opened from the home screen: that is setting up, not adding.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        boolean fromPicker = widgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
        // With no saved link, a picker launch falls through to the form instead, so the new widget
        // is not added before a link exists.
        if (fromPicker && Store.link(this) != null) {
            // A link is already saved — this install is just another widget.
            finishWith(RESULT_OK);
            return;
        }
        // Back out without saving, and the widget must not be installed.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        link = findViewById(R.id.link);
        status = findViewById(R.id.status);
        save = findViewById(R.id.save);

        String current = Store.link(this);
        if (current != null) {
            link.setText(current);
            status.setText("The widget is set up. Paste a new link here if you made one.");
        }

        findViewById(R.id.paste).setOnClickListener(v -> {
            ClipboardManager clip = getSystemService(ClipboardManager.class);
            // The clipboard service or its primary clip can be absent; either leaves the field
            // unchanged.
            ClipData data = clip == null ? null : clip.getPrimaryClip();
            if (data != null && data.getItemCount() > 0) {
                // coerceToText also turns a URI or intent clip into text; whitespace is trimmed
                // the same way check trims it.
                CharSequence t = data.getItemAt(0).coerceToText(this);
                if (t != null) link.setText(t.toString().trim());
            }
        });

        save.setOnClickListener(v -> check());
        findViewById(R.id.open).setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(Store.APP_URL))));
    }

    /** Check the link against the real endpoint before trusting it. */
    private void check() {
        String url = link.getText().toString().trim();
        // The shape check comes first, so malformed input never reaches the network.
        if (!Store.looksLikeLink(url)) {
            status.setText("That isn\u2019t a widget link. Copy it from the calendar: "
                    + "Settings \u2192 Home-screen widget.");
            return;
        }
        // Disabled until the background check reports back, so a second tap cannot start a
        // parallel fetch.
        save.setEnabled(false);
        status.setText("Checking the link\u2026");
        new Thread(() -> {
            String error = null;
            try {
                // Store.fetch also caches the response, so a successful check leaves calendar data
                // ready for the first render.
                Store.fetch(this, url);
            } catch (Exception e) {
                String why = e.getMessage();
                // Store.get throws with message not_found only on HTTP 404; every other failure,
                // including no network, gets the connection message.
                error = "not_found".equals(why)
                        ? "That link doesn\u2019t work any more. Make a new one in the calendar\u2019s Settings."
                        : "Couldn\u2019t reach the calendar. Check the connection and try again.";
            }
            // An effectively final copy for the lambda, since error is reassigned above.
            String message = error;
            runOnUiThread(() -> {
                save.setEnabled(true);
                if (message != null) {
                    status.setText(message);
                    return;
                }
                // Saved before refreshAll so the rebuilt views see the link and show the loading
                // text instead of the setup prompt.
                Store.setLink(this, url);
                CalendarWidget.refreshAll(this);
                // Passes no PendingResult because this call does not come from a broadcast
                // receiver.
                WeatherWidget.load(this, null);
                status.setText("Saved. Add the Calendar widget to your home screen if you haven\u2019t yet.");
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) finishWith(RESULT_OK);
            });
        }).start();
    }

    private void finishWith(int result) {
        if (result == RESULT_OK) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // Rendered before RESULT_OK is returned so the new widget appears with its adapter and
            // click targets already set.
            manager.updateAppWidget(widgetId, CalendarWidget.views(this, widgetId));
            manager.notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.list);
        }
        setResult(result, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }
}

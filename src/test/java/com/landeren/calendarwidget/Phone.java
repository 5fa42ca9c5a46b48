package com.landeren.calendarwidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** What the phone does around the app under Robolectric: the stand-in endpoint, the app's
 *  worker threads, the home screen's list and what a person reads. */
final class Phone {

    static final String LINK = "https://localhost/functions/v1/widget?token=sample-token-0123456789";
    /** A token the data file lacks: the endpoint answers 404. */
    static final String DEAD = "https://localhost/functions/v1/widget?token=turned-off-token-0000";
    /** Nothing listens there, so the connection fails. */
    static final String UNREACHABLE = "https://127.0.0.2/functions/v1/widget?token=sample-token-0123456789";

    private Phone() {}

    /** Starts stubs/WidgetEndpoint.java on the sample data, unless it already listens. */
    static void endpoint() throws Exception {
        if (listening()) return;
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/WidgetEndpoint.java", "stubs/sample-data.txt")
                .redirectErrorStream(true).redirectOutput(new File("target/endpoint.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs action, then the main looper, until the threads the app started have ended and what
     *  they posted back has run. */
    static void settle(Runnable action) {
        long before = workers();
        action.run();
        try {
            for (int i = 0; i < 600; i++) {
                if (workers() <= before) {
                    shadowOf(Looper.getMainLooper()).idle();
                    if (workers() <= before) return;
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        fail("the app's background work did not end");
    }

    /** Live threads with the names that new Thread(runnable) gives. */
    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("Thread-\\d+")).count();
    }

    /** Opens setup as the launcher does, pastes clip from the clipboard and taps Save. */
    static Activity save(Context context, String clip) {
        Activity setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", clip));
        setup.findViewById(R.id.paste).performClick();
        settle(() -> setup.findViewById(R.id.save).performClick());
        return setup;
    }

    /** Opens setup as the home screen does when a calendar widget is added. */
    static Activity configure(int widgetId) {
        return Robolectric.buildActivity(SetupActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    }

    /** Fills a calendar widget's list from WidgetService as the home screen does, its rows marked
     *  as a collection's so that their fill-in intents are bound, and gives each row's texts. */
    static List<String> fill(Context context, ListView list, int widgetId) {
        RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(
                new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        rows.onCreate();
        rows.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.getCount(); }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return rows.getItemId(position); }
            @Override public View getView(int position, View old, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(context, parent);
            }
        });
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(texts(list.getChildAt(i)));
        return texts;
    }

    /** The texts of the visible text views under view, in reading order, joined by " | ". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }
}

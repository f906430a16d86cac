/*
 * Keeps a clock widget drawn and refreshed. onUpdate gives every placed instance the same layout,
 * which includes a list backed by ClockWidgetService. It then starts the renderer that suits the
 * API level and makes sure one named periodic job exists. onReceive handles two custom actions. A
 * refresh looks up all placed instances and runs onUpdate again. A click opens the settings screen
 * in a new task. Other broadcasts go to AppWidgetProvider, which is where the platform's own
 * update broadcast reaches onUpdate.
 */
package jf.jinluoclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * The clock widget. Placing or refreshing it starts the renderer for the API level and keeps
 * WebShotPeriodicWorker scheduled; a tap on its image opens MainActivity.
 */
public class ClockAppWidget extends AppWidgetProvider {
    private static final String TAG = "ClockAppWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_app_widget);
        // The list's rows come from ClockWidgetService's factory, which ServicesTest shows reports
        // zero items.
        views.setRemoteAdapter(R.id.listView, new Intent(context, ClockWidgetService.class));
        // One RemoteViews is pushed to every id passed in. An empty array updates nothing, but the
        // renderer and schedule below still run.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
        WorkManager workManager = WorkManager.getInstance(context);
        // Below API 31 the foreground service renders; from 31 the worker does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Intent intent = new Intent(context, WebShotService.class);
            // From API 26 a service started from the background must go foreground, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } else {
            // This one-time work is not unique, so every onUpdate adds another WebShotWorker run.
            // WidgetTest counts two after a periodic refresh.
            workManager.enqueue(OneTimeWorkRequest.from(WebShotWorker.class));
        }
        // KEEP leaves an already scheduled refresh alone, so updates do not stack copies.
        PeriodicWorkRequest refresh = new PeriodicWorkRequest.Builder(WebShotPeriodicWorker.class,
                15, TimeUnit.MINUTES).build();
        // The unique name is TAG, which the tests query as "ClockAppWidget". Fifteen minutes is
        // WorkManager's minimum periodic interval.
        workManager.enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, refresh);
        Log.d(TAG, "onUpdate " + appWidgetIds.length);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("jf.jinluoclock.APPWIDGET_REFRESH".equals(action)) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // This collects every placed instance of this provider, so a refresh reaches all of
            // them, not only one.
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, ClockAppWidget.class));
            onUpdate(context, widgetManager, appWidgetIds);
        } else
        if ("jf.jinluoclock.APPWIDGET_CLICK".equals(action)) {
            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a receiver's non-activity context requires
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(open);
        } else {
            // Without this call, standard widget broadcasts such as APPWIDGET_UPDATE would never
            // reach onUpdate.
            super.onReceive(context, intent);
        }
    }
}

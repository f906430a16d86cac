/*
 * Runs as a WorkManager job that draws nothing itself and only asks the clock widget provider to
 * refresh. doWork makes sure a main-looper handler exists, posts the refresh runnable one second
 * later and reports success at once, so the refresh runs on the main thread after the job has
 * finished. The refresh looks up the placed clock widgets. When there is at least one, it fires an
 * immutable broadcast PendingIntent with the refresh action at ClockAppWidget.
 */
package jf.jinluoclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WebShotPeriodicWorker extends Worker {
    private static final String TAG = "WebShotPeriodicWorker";
    private Context mContext;
    /**
     * Static, so every worker instance shares the one main-thread handler created on first use.
     */
    private static Handler mHandler = null;
    private BroadcastReceiver myReceiver = null;

    public WebShotPeriodicWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }
    /**
     * Runs only once a handler exists. Any exception, including a cancelled PendingIntent wrapped
     * by updateWidgets, is shown as a toast and printed instead of being thrown on the main
     * thread.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            try {
                if (mHandler != null) {
                    updateWidgets();
                }
            } catch (Exception ex) {
                showToast(ex.getMessage());
                ex.printStackTrace();
            }
        }
    };
    private void initService() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }
    @NonNull
    @Override
    public Result doWork() {
        initService();
        // Because of the delay, the broadcast is sent from the main looper after this method has
        // already returned success.
        mHandler.postDelayed(refresh, 1000);
        Log.d("work do", "Periodic Result");
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d("work do", "Stopped");
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
    private void updateWidgets() {
        ComponentName cn = new ComponentName(mContext, ClockAppWidget.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(cn);
        // With no placed widgets there is nothing to refresh, so no broadcast is sent.
        if (appWidgetIds.length < 1)
            return;
        Intent intent = new Intent(mContext, ClockAppWidget.class);
        intent.setAction("jf.jinluoclock.APPWIDGET_REFRESH");
        // The same request code 0 and the same explicit intent match the existing PendingIntent on
        // every run instead of adding new ones.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            pi.send();
            Log.d("DisplayPoint", "send1");
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent becomes a RuntimeException, which refresh catches and
            // shows as a toast.
            throw new RuntimeException(e);
        }
    }
}

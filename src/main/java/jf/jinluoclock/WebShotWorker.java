/*
 * Runs the WebView-to-widget capture as a WorkManager job. The WebView, handler, context and
 * capture runnables live in static fields, so they outlive the worker that set them up. The
 * constructor registers a receiver once per process: screen on re-runs doWork, screen off tears
 * everything down, and option change runs a page callback. doWork posts WebView creation to the
 * main looper and schedules a loop that every three seconds draws the page into a bitmap and
 * pushes it, with a click broadcast, to every clock widget. It then returns success while the loop
 * keeps running. Page script reaches setTimeout, setInterval, clearInterval and getPreference
 * through the android interface.
 */
package jf.jinluoclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebShotWorker extends Worker {
    private static final String TAG = "WebShotWorker";
    /**
     * Static so the static capture, toast and widget helpers can reach it. Each new worker
     * overwrites it with its own context.
     */
    private static Context mContext;
    private static WebView webView;
    private static long lastTime = System.currentTimeMillis();
    public static Bitmap mBmp = null;
    private WindowManager winManager;
    private static Handler mHandler = null;
    private static BroadcastReceiver myReceiver = null;
    /**
     * Per instance, while the WebView is static. Script calls land on the worker that built the
     * WebView, so that worker's list holds the interval keys, and clearService clears only the
     * list of the worker it runs on.
     */
    private List<Integer> mIntervalList = Collections.synchronizedList(new ArrayList<Integer>());
    private boolean mTaskRemoved = false;
    private PendingIntent mOpenAppIntent = null;

    public WebShotWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        Intent intent = new Intent(mContext, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mOpenAppIntent = PendingIntent.getActivity(mContext, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mOpenAppIntent = PendingIntent.getActivity(mContext, 0,
                    intent, 0);
        }
        // The first constructed worker registers the one receiver on the application context.
        if (myReceiver == null)
            registerReceiver();
    }
    private void initService() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        } else {
            // Removing the pending loop callbacks before reposting means a repeated doWork never
            // leaves two capture loops running.
            mHandler.removeCallbacks(setIntervalCapture);
            mHandler.removeCallbacks(capture);
        }
        winManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // WebView must be created and used on the main thread while doWork runs on a background
        // thread, so creation is posted to the main looper.
        if (webView == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An earlier post may have built it already.
                    if (webView != null)
                        return;
                    webView = new WebView(mContext);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setWebViewClient(client);
                    // The bridge object is this worker, so later script calls keep using this
                    // instance's interval list for as long as this WebView lives.
                    webView.addJavascriptInterface(WebShotWorker.this, "android");
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.getSettings().setAllowContentAccess (true);
                    webView.loadUrl("file:///android_asset/www/index2.html");
                    initWebView();
                }
            });
        }
        // The first tick comes 2 s after doWork and each capture 10 ms after its tick, so frames
        // are taken at about 2.01 s, 5.01 s, 8.01 s and so on, after the posted WebView creation
        // has run.
        mHandler.postDelayed(setIntervalCapture, 2000);
    }
    @NonNull
    @Override
    public Result doWork() {
        initService();
        Log.d("work do", "Result");
        // Success is reported at once. The static loop on the main looper keeps capturing after
        // the job ends.
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d("work do", "Stopped");
        // When WorkManager stops the job, the loop also stops and the shared WebView is destroyed
        // for all workers.
        clearService();
    }

    private void initWebView() {
        Point point = new Point();
        winManager.getDefaultDisplay().getSize(point);
        Log.d("DisplayPoint", point.x + "," + point.y);
        // Square of 80 percent of the shorter side: 720 x 1600 gives 720 * 8 / 10 = 576, so 576 x
        // 576. Without this layout the detached WebView has zero size and createBitmap throws.
        point.x = (Math.min(point.x, point.y) * 8) / 10;
        point.y = point.x;
        webView.layout(0, 0, point.x, point.y);
    }

    private static void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private static void updateWidgets(Bitmap bmp) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName cn = new ComponentName(mContext, ClockAppWidget.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(cn);
        if (appWidgetIds.length < 1)
            return;
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.clock_app_widget);
        Intent intent = new Intent(mContext, ClockAppWidget.class);
        intent.setAction("jf.jinluoclock.APPWIDGET_CLICK");
        // The click broadcast is attached again on every update, because each updateAppWidget call
        // sends a whole new RemoteViews.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.imageView2, pi);
        views.setImageViewBitmap(R.id.imageView2, bmp);
        widgetManager.updateAppWidget(appWidgetIds, views);
    }

    private final WebViewClient client = new WebViewClient() {

        public void onPageFinished(WebView view, String url) {
        }
    };
    private static final Runnable capture = new Runnable() {
        @Override
        public void run() {
            try {
                // A capture that runs before the WebView exists, or after teardown, does nothing.
                if (mHandler != null && webView != null) {
                    Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    webView.draw(canvas);
                    updateWidgets(bitmap);
                }
            } catch (Exception ex) {
                showToast(ex.getMessage());
                ex.printStackTrace();
            }
        }
    };
    /**
     * Reposts itself every 3 s while a handler exists and queues one capture per tick. initService
     * and clearService both remove it.
     */
    private static Runnable setIntervalCapture = new Runnable() {
        @Override
        public void run() {
            if (mHandler != null) {
                mHandler.postDelayed(capture, 10);
                mHandler.postDelayed(setIntervalCapture, 3000);
            }
        }
    };

    /**
     * Called from the constructor only while no receiver is held. It registers on the application
     * context, so the registration does not depend on this worker's lifetime.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("jf.jinluoclock.APPWIDGET_OPTION_CHANGED");
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception from doWork, teardown or the script call is caught here, so none
                // leaves onReceive.
                try {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        // Runs doWork directly on the main thread, which recreates the handler and
                        // the WebView after a screen-off teardown.
                        doWork();
                        Log.d("WebService", "SCREEN_ON");
                    } else
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        clearService();
                        Log.d("WebService", "SCREEN_OFF");
                    } else
                    if (action.equals("jf.jinluoclock.APPWIDGET_OPTION_CHANGED")) {
                        String callback = intent.getStringExtra("callback");
                        if (webView != null)
                            webView.loadUrl("javascript:"+callback);
                        Log.d("WebService", "jf.jinluoclock.APPWIDGET_OPTION_CHANGED"+callback);
                    }
                } catch(Exception ex) {

                }
            }
        };
        ContextCompat.registerReceiver(mContext.getApplicationContext(), myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void clearService() {
        mIntervalList.clear();
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        if (mHandler != null){
            // Both loop runnables are removed, so no tick or pending capture survives. Nulling the
            // static fields below then affects every worker instance.
            mHandler.removeCallbacks(setIntervalCapture);
            mHandler.removeCallbacks(capture);
        }
        mHandler = null;
        webView = null;
    }

    @JavascriptInterface
    public int setTimeout(final String svCode, int smills) {
        // Runs on the shared handler. The returned 0 is not a key, so clearInterval cannot cancel
        // a timeout.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("javascript:" + svCode);
                }
            }
        }, smills);
        return 0;
    }

    @JavascriptInterface
    public int setInterval(final String svCode, final int smills) {
        final int key;
        // Keys start at 1 and otherwise follow the last key. With [1, 2] the next is 3; after
        // clearInterval(2) the list is [1], so the next call issues 2 again.
        if (mIntervalList.size() <=  0) {
            key = 1;
        } else {
            key = mIntervalList.get(mIntervalList.size() - 1) + 1;
        }
        mIntervalList.add(key);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIntervalList.contains(key)) {
                    if (webView != null) {
                        webView.loadUrl("javascript:" + svCode);
                        // Reposts only after running the script, so repeats stop once the key is
                        // cleared or the WebView is torn down.
                        mHandler.postDelayed(this, smills);
                    }
                }
            }
        }, smills);
        return key;
    }

    @JavascriptInterface
    public void clearInterval(int key) {
        // Removes by index, because remove on a List<Integer> given an int treats it as a
        // position, not a value. An unknown key is ignored.
        int idx = mIntervalList.indexOf(key);
        if (idx >= 0)
            mIntervalList.remove(idx);
    }

    @JavascriptInterface
    public String getPreference(String key) {
        // Reads the app's default shared preferences. A key that was never stored yields an empty
        // string.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return sp.getString(key, "");
    }
}

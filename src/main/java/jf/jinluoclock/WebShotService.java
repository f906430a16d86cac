/*
 * Keeps an offscreen WebView rendering a bundled HTML page and copies its pixels into the clock
 * widget's image view. onCreate enters the foreground from Build.VERSION_CODES.O on and registers
 * a receiver for screen on, screen off and the widget option-changed action. onStartCommand, also
 * called by that receiver on screen on, tears down any previous WebView and builds a new one,
 * then, below Build.VERSION_CODES.S, starts a one-second capture loop. Page script reaches the
 * service through the android interface: setTimeout and setInterval run script snippets on the
 * service handler, and getPreference reads the default shared preferences. clearService is the
 * shared teardown for screen off, restart and destroy.
 */
package jf.jinluoclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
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
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebShotService extends Service {
    private WebView webView;
    private WindowManager winManager;
    private Handler mHandler = null;
    private BroadcastReceiver myReceiver = null;
    /**
     * Keys of the live JavaScript intervals, in the order they were issued. An interval keeps
     * repeating only while its key is in this list. The list is synchronized, and the bridge
     * methods that change it run on a WebView thread, not the main thread.
     */
    private List<Integer> mIntervalList = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Set by the first onTaskRemoved, so the forced refresh broadcast goes out once per service
     * instance.
     */
    private boolean mTaskRemoved = false;

    public WebShotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each call destroys the last WebView and builds a fresh handler and WebView. This includes
        // the call made from the screen-on receiver with a null intent.
        clearService();
        // Bound to the main looper, because onStartCommand runs on the main thread. The capture,
        // setTimeout and setInterval runnables all run on it.
        mHandler = new Handler();
        winManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(client);
        // Exposes the service's @JavascriptInterface methods to page script under the name
        // android.
        webView.addJavascriptInterface(this, "android");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess (true);
        // The WebView is never attached to a window, so without the explicit layout in initWebView
        // it would have zero width and height.
        webView.loadUrl("file:///android_asset/www/index2.html");
        initWebView();
        // Below Build.VERSION_CODES.S this service schedules the capture loop, with the first
        // frame copied three seconds after the load starts; from S on, no capture is posted here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            mHandler.postDelayed(capture, 3000);
        // START_STICKY lets the system recreate the service and call this again with a null
        // intent. That works because the intent is never read.
        return START_STICKY;
    }

    private void initWebView() {
        Point point = new Point();
        winManager.getDefaultDisplay().getSize(point);
        Log.d("DisplayPoint", point.x + "," + point.y);
        // Square of 80 percent of the shorter display side. For 1080 x 2340, min is 1080 and 1080
        // * 8 / 10 = 864, so the view is laid out at 864 x 864. Multiplying first means the
        // integer division truncates only once.
        point.x = (Math.min(point.x, point.y) * 8) / 10;
        point.y = point.x;
        webView.layout(0, 0, point.x, point.y);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void updateWidgets(Bitmap bmp) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        ComponentName cn = new ComponentName(this, ClockAppWidget.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(cn);
        // With no placed widgets the bitmap is dropped before any RemoteViews are built.
        if (appWidgetIds.length < 1)
            return;
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.clock_app_widget);
        views.setImageViewBitmap(R.id.imageView2, bmp);
        // Every clock widget gets the same image in one call.
        widgetManager.updateAppWidget(appWidgetIds, views);
    }

    private final WebViewClient client = new WebViewClient() {

        public void onPageFinished(WebView view, String url) {
        }
    };
    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            try {
                if (mHandler != null && webView != null) {
                    // Reschedules before drawing, so an exception while drawing or updating still
                    // leaves the one-second loop running. Only clearService stops it, by removing
                    // this callback.
                    mHandler.postDelayed(this, 1000);
                    // Bitmap.createBitmap rejects a zero width or height, which is why initWebView
                    // must lay the view out before the first run.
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

    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "xhjl001";
            NotificationManager tpNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            android.app.NotificationChannel tpNotificationChannel = new android.app.NotificationChannel(CHANNEL_ONE_ID, "小猴经络时钟", NotificationManager.IMPORTANCE_HIGH);
            tpNotificationManager.createNotificationChannel(tpNotificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID).build();
            // A foreground notification is what allows this long-running service to start and stay
            // alive from Build.VERSION_CODES.O on.
            startForeground(1056, notification);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("jf.jinluoclock.APPWIDGET_OPTION_CHANGED");
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Screen on rebuilds everything through onStartCommand. Screen off tears down the
                // WebView and the loop, so nothing renders while the display is off.
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    onStartCommand(null,0,0);
                    Log.d("WebService", "SCREEN_ON");
                } else
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    clearService();
                    Log.d("WebService", "SCREEN_OFF");
                } else
                if (action.equals("jf.jinluoclock.APPWIDGET_OPTION_CHANGED")) {
                    // The extra carries script that runs in the current page. If screen off has
                    // already destroyed the WebView, the change is not applied.
                    String callback = intent.getStringExtra("callback");
                    if (webView != null)
                        webView.loadUrl("javascript:"+callback);
                    Log.d("WebService", "jf.jinluoclock.APPWIDGET_OPTION_CHANGED");
                }
            }
        };
        // Not exported, so the custom option-changed action is received only from within this app,
        // alongside the system screen broadcasts.
        ContextCompat.registerReceiver(this, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if(!mTaskRemoved) {
            Intent intent = new Intent();
            intent.setAction("jf.jinluoclock.APPWIDGET_REFRESH");
            // From Build.VERSION_CODES.O, implicit broadcasts do not reach manifest receivers, so
            // the provider component is named explicitly. The FORCE extra travels with the refresh
            // action.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                intent.setComponent(new ComponentName(this, ClockAppWidget.class));
            intent.putExtra("opt", "FORCE");
            sendBroadcast(intent);
        }
        mTaskRemoved = true;
    }

    public void onDestroy() {
        try {
            super.onDestroy();
            clearService();
            // Unregisters and clears the field, so a repeated teardown does not unregister a
            // second time.
            if (myReceiver != null) {
                unregisterReceiver(myReceiver);
                myReceiver = null;
            }
        } catch (Exception ex) {
        }
    }

    private void clearService() {
        // Clearing the keys ends every interval on its next tick, because each repeating runnable
        // checks its key first.
        mIntervalList.clear();
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        if (mHandler != null)
            mHandler.removeCallbacks(capture);
        // With the handler and WebView nulled, any capture or timer runnable that still runs skips
        // its work.
        mHandler = null;
        webView = null;
    }

    @JavascriptInterface
    public int setTimeout(final String svCode, int smills) {
        // Runs the script once after smills milliseconds. The returned 0 is not a key, so
        // clearInterval cannot cancel a timeout.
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
        // Keys count up from 1: an empty list gives 1, and otherwise the last key plus one. With
        // live keys [1, 2] the next is 3; after clearInterval(2) the list is [1], so the next call
        // issues 2 again.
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
                        // Reposts only after running the script, so the interval repeats every
                        // smills milliseconds until its key is removed or the WebView is gone.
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
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A key that was never stored comes back as an empty string.
        return sp.getString(key, "");
    }
}

/*
 * Exercises the API 31+ path, where WebShotWorker renders and WebShotPeriodicWorker triggers
 * refreshes. Each test runs in a fresh Robolectric application. setUp clears the WorkManager,
 * androidx.startup and worker statics that would otherwise point at an earlier application.
 * tearDown cancels work and sends screen off so the static renderer is dropped. Tests place a
 * widget with ShadowAppWidgetManager and wait for the work through await, which advances the main
 * looper while WorkManager's own threads run. They then inspect the worker's static WebView, its
 * bridge methods, the widget's image and the broadcasts sent. FramedWebView gives the page a real
 * size and records loaded URLs.
 */
package jf.jinluoclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The widget and its worker renderer, started as the app starts them on API 31 and later. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramedWebView.class)
public class WidgetTest {
    /**
     * This must equal the action string ClockAppWidget.onReceive compares against.
     */
    private static final String REFRESH = "jf.jinluoclock.APPWIDGET_REFRESH";
    private Application app;
    private WorkManager workManager;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WorkManager and androidx.startup keep statics that outlive one test's application.
        staticField(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        staticField(WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        staticField(AppInitializer.class, "sInstance").set(null, null);
        // WebShotWorker's one receiver was registered on the last test's application.
        staticField(WebShotWorker.class, "myReceiver").set(null, null);
        // Re-running the provider initializes WorkManager again for this application, after the
        // statics were cleared.
        Robolectric.setupContentProvider(InitializationProvider.class, "jf.jinluoclock.androidx-startup");
        workManager = WorkManager.getInstance(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The URL list is static, so entries from an earlier test would otherwise leak into this
        // one.
        FramedWebView.urls.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the work and the static renderer so the next test starts clean.
        workManager.cancelAllWork().getResult().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // The work runs on WorkManager's threads: give them real time as well.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private List<WorkInfo> works(Class<?> worker) throws Exception {
        // The tag is the class name that WorkManager adds to every request for that worker.
        return workManager.getWorkInfosByTag(worker.getName()).get();
    }

    /** Places a widget and runs until its WebShotWorker has rendered once. */
    private void placeWidget() throws Exception {
        widgetId = widgets.createWidget(ClockAppWidget.class, R.layout.clock_app_widget);
        // Exactly one worker run and one unique periodic job are expected after a single
        // placement.
        assertEquals(1, works(WebShotWorker.class).size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("ClockAppWidget").get().size());
        await(() -> works(WebShotWorker.class).get(0).getState() == WorkInfo.State.SUCCEEDED);
        // Three more seconds of looper time let the first capture be posted to the widget.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private ImageView image() {
        return widgets.getViewFor(widgetId).findViewById(R.id.imageView2);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static WebView webView() throws Exception {
        // WebShotWorker keeps its page in a static field, so every run shares it and null means no
        // page.
        return (WebView) staticField(WebShotWorker.class, "webView").get(null);
    }

    @Test
    public void placedWidgetShowsTheCaptureAndItsTapOpensMainActivity() throws Exception {
        placeWidget();
        assertEquals("file:///android_asset/www/index2.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getJavascriptInterface("android") instanceof WebShotWorker);
        BitmapDrawable capture = (BitmapDrawable) image().getDrawable();
        // The bitmap's width equals the WebView's width, which is only non-zero because
        // FramedWebView keeps layout.
        assertEquals(webView().getWidth(), capture.getBitmap().getWidth());
        assertTrue(webView().getWidth() > 0);

        image().performClick();
        // The click's PendingIntent goes out as a broadcast. Idling delivers it to onReceive,
        // which starts the activity.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void periodicWorkerRefreshesThePlacedWidget() throws Exception {
        placeWidget();
        // The periodic work runs once when scheduled; its refresh makes ClockAppWidget start the
        // renderer again and keeps the one periodic work.
        await(() -> works(WebShotWorker.class).size() == 2);
        assertEquals(1, workManager.getWorkInfosForUniqueWork("ClockAppWidget").get().size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> REFRESH.equals(i.getAction())));
    }

    @Test
    public void periodicWorkerSendsNothingWithoutAWidget() throws Exception {
        // With no widget placed, the periodic worker must finish without broadcasting a refresh.
        workManager.enqueue(OneTimeWorkRequest.from(WebShotPeriodicWorker.class));
        await(() -> works(WebShotPeriodicWorker.class).get(0).getState().isFinished());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> REFRESH.equals(i.getAction())));
    }

    @Test
    public void settingReachesThePageAndTheBridge() throws Exception {
        placeWidget();
        WebShotWorker bridge = (WebShotWorker) shadowOf(webView()).getJavascriptInterface("android");
        // An unset preference reads as an empty string through the bridge.
        assertEquals("", bridge.getPreference("caption"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditTextPreference) activity.findPreference("caption")).setText("子午流注");
        ShadowLooper.idleMainLooper();
        // The renderer runs the callback by loading it as a javascript: URL.
        assertEquals("javascript:optionChanged()", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("子午流注", bridge.getPreference("caption"));
        // The callback names a function of the page.
        try (InputStream page = app.getAssets().open("www/index2.html")) {
            // The test checks the asset text, because the callback fails quietly if the page lacks
            // that function.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("function optionChanged()"));
        }
    }

    @Test
    public void screenOffStopsTheRendererAndScreenOnBuildsItAgain() throws Exception {
        placeWidget();
        WebView before = webView();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(before).wasDestroyCalled());
        // Screen off destroys the page and clears the static field.
        assertNull(webView());
        Object shown = image().getDrawable();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The same drawable four seconds later shows that no capture updated the widget while the
        // screen was off.
        assertSame(shown, image().getDrawable());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("file:///android_asset/www/index2.html", shadowOf(webView()).getLastLoadedUrl());
        // After screen on, a new page is built and a new capture replaces the old drawable.
        assertNotSame(shown, image().getDrawable());
    }

    @Test
    public void bridgeTimersRunTheirCodeUntilCleared() throws Exception {
        placeWidget();
        WebShotWorker bridge = (WebShotWorker) shadowOf(webView()).getJavascriptInterface("android");
        // Interval ids count up from 1 within this bridge, so "a()" gets 1 and "b()" gets 2.
        assertEquals(1, bridge.setInterval("a()", 1000));
        assertEquals(2, bridge.setInterval("b()", 1000));
        bridge.setTimeout("c()", 500);
        bridge.clearInterval(1);
        // Id 7 was never issued, so clearing it changes nothing.
        bridge.clearInterval(7);
        FramedWebView.urls.clear();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Over 3 s, c() runs once at 500 ms and b() runs at 1000, 2000 and 3000 ms. a() never runs
        // because id 1 was cleared.
        assertEquals(List.of("javascript:c()", "javascript:b()", "javascript:b()", "javascript:b()"), FramedWebView.urls);
    }

    @Test
    public void laterRunsShareOneReceiverOneCaptureLoopAndOneWebView() throws Exception {
        placeWidget();
        WebView first = webView();
        // The periodic refresh runs the worker a second time.
        await(() -> works(WebShotWorker.class).size() == 2
                && works(WebShotWorker.class).stream().allMatch(w -> w.getState().isFinished()));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The second run reuses the static page instead of building another.
        assertSame(first, webView());
        // Only one screen receiver is registered, even after two worker runs.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
        // With no size each capture toasts, so the toasts of one 3 s tick count the loops.
        first.layout(0, 0, 0, 0);
        int toasts = ShadowToast.shownToastCount();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // One capture loop ticks once in these 3 s and adds one toast. Two loops would add two.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        FramedWebView.urls.clear();
        ShadowLooper.idleMainLooper();
        // A second SCREEN_ON while the page exists must not load it again, so exactly one page
        // load is recorded.
        assertEquals(List.of("file:///android_asset/www/index2.html"), FramedWebView.urls);
    }
}

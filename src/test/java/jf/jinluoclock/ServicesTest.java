/*
 * Drives WebShotService through Robolectric's service controller and reads its private webView
 * field by reflection. The tests check that the service goes foreground and loads the bundled page
 * with itself as the "android" JavaScript interface. They also check that it swaps in a fresh page
 * on each start command and after screen off then on. When its task is removed, it must send
 * exactly one forced refresh to the widget. A last test checks that the collection factory behind
 * the widget's list is empty.
 */
package jf.jinluoclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** WebShotService, the renderer below API 31, and the widget's collection service. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WebView webView(WebShotService service) throws Exception {
        // The field is private to the service. It holds null while the service has no page, as
        // after screen off.
        Field field = WebShotService.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(service);
    }

    @Test
    public void serviceGoesForegroundAndLoadsThePageWithTheBridge() throws Exception {
        ServiceController<WebShotService> controller = Robolectric.buildService(WebShotService.class);
        WebShotService service = controller.create().startCommand(0, 1).get();
        // These values must match the service's own notification id and channel id. The test only
        // compares them.
        assertEquals(1056, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("xhjl001"));
        assertEquals("file:///android_asset/www/index2.html", shadowOf(webView(service)).getLastLoadedUrl());
        assertEquals(service, shadowOf(webView(service)).getJavascriptInterface("android"));
        // Each widget update starts the service again: the last page goes.
        WebView first = webView(service);
        // A second start, with start id 2, stands in for a later widget update reaching the
        // service again.
        controller.startCommand(0, 2);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNotSame(first, webView(service));
    }

    @Test
    public void taskRemovedSendsOneForcedRefresh() {
        WebShotService service = Robolectric.buildService(WebShotService.class).create().get();
        service.onTaskRemoved(new Intent());
        // Removing the task twice still must yield one broadcast, so the service sends the refresh
        // only once per instance.
        service.onTaskRemoved(new Intent());
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "jf.jinluoclock.APPWIDGET_REFRESH".equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals("FORCE", sent.get(0).getStringExtra("opt"));
        // The intent is explicit, so it reaches ClockAppWidget.onReceive and its refresh branch.
        // The "opt" extra is not read there.
        assertEquals(ClockAppWidget.class.getName(), sent.get(0).getComponent().getClassName());
    }

    @Test
    public void screenOffAndOnRebuildTheServicePage() throws Exception {
        WebShotService service = Robolectric.buildService(WebShotService.class).create().startCommand(0, 1).get();
        WebView before = webView(service);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Registered receivers run on the main looper, so it must be idled before the page's state
        // is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(before).wasDestroyCalled());
        assertNull(webView(service));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertNotSame(before, webView(service));
        assertEquals("file:///android_asset/www/index2.html", shadowOf(webView(service)).getLastLoadedUrl());
    }

    @Test
    public void collectionFactoryReportsNoItems() {
        RemoteViewsFactory factory = Robolectric.setupService(ClockWidgetService.class)
                .onGetViewFactory(new Intent(app, ClockWidgetService.class));
        factory.onCreate();
        assertEquals(0, factory.getCount());
        // A single view type is reported even though there are no rows.
        assertEquals(1, factory.getViewTypeCount());
    }
}

/*
 * Runs the app end to end in Robolectric as one test. It sets up androidx.startup the way process
 * start does, places a widget and polls the WorkManager job that onUpdate enqueued until it
 * finishes. It then advances the main looper so captures can land. It prints what the widget's
 * image and list show and the latest toast, then builds MainActivity and prints its title and its
 * caption setting.
 */
package jf.jinluoclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host: mvn -B test -Dtest=Start. It does what Android does at
 * process start, places the widget, lets the main looper run, opens MainActivity and prints what
 * they show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The authority must match the provider entry in the merged manifest, or WorkManager is
        // never initialized.
        Robolectric.setupContentProvider(InitializationProvider.class, "jf.jinluoclock.androidx-startup");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ClockAppWidget.class, R.layout.clock_app_widget);
        // createWidget has already run onUpdate. WorkManager tags each request with its worker's
        // class name, so index 0 is that first WebShotWorker.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(WebShotWorker.class.getName()).get().get(0);
        while (!(work = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get()).getState().isFinished())
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.out.println("widget " + id + " placed; WebShotWorker " + work.getState());
        // Four more seconds of looper time let the renderer's later captures reach the widget.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ImageView image = widgets.getViewFor(id).findViewById(R.id.imageView2);
        ListView list = widgets.getViewFor(id).findViewById(R.id.listView);
        System.out.println("widget shows: imageView2 " + image.getDrawable().getClass().getSimpleName()
                + ", collection of " + list.getCount() + " items; toast: " + ShadowToast.getTextOfLatestToast());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "caption" is the key declared in R.xml.preferences. findPreference returns null for a
        // key not declared there.
        System.out.println("MainActivity shows: " + activity.getTitle() + " / "
                + activity.findPreference("caption").getTitle() + ": " + activity.findPreference("caption").getSummary());
    }
}

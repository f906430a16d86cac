package jf.jinluoclock;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only shadow: Robolectric's WebView ignores layout, so the renderers' capture would have no
 * size. This one keeps View's own frame and records every URL loaded.
 */
@Implements(WebView.class)
public class FramedWebView extends ShadowWebView {
    /**
     * This is static and shared by every test in the JVM, so WidgetTest clears it in setUp and
     * before each URL check.
     */
    public static final List<String> urls = new ArrayList<>();
    @RealObject
    private WebView realWebView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct runs View's own setFrame and skips the shadow, so getWidth reflects layout and
        // captures get a real size.
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        urls.add(url);
        // The URL is recorded before delegating, so javascript: calls are kept in order along with
        // page loads.
        super.loadUrl(url);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}

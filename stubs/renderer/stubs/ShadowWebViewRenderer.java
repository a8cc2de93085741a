package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's WebView renderer (the Chromium provider), which Robolectric leaves
 * empty. It takes the frame that layout sets, finishes each load on the main looper as a renderer
 * would, and keeps the touch events that reach the view. It draws nothing.
 */
@Implements(WebView.class)
public class ShadowWebViewRenderer extends ShadowWebView {

    @RealObject
    private WebView view;

    public final List<MotionEvent> touchEvents = new ArrayList<>();

    /**
     * Every load succeeds in this stub, unlike a device WebView, where an unreachable page fails.
     */
    public ShadowWebViewRenderer() {
        // Every load from now on finishes on the main looper.
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        touchEvents.add(MotionEvent.obtain(event));
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}

/*
 * Robolectric tests of ZenmetraWebTexture, where the WebView shadow sets the layout frame,
 * finishes loads on the main looper and keeps touch events. Messages sent to Unity are read back
 * from the log under the tag "UnityPlayer". Most tests follow one order: load, idle the looper so
 * the load finishes, CopyWebpage to capture a frame, then copybitmap, calculateHash or GetData.
 * That order matters because the copy and hash steps act only on a frame that has already been
 * captured.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import stubs.ShadowWebViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraWebTextureTest {

    private static ZenmetraWebTexture texture(String colour) {
        // The activity is set on UnityPlayer before each texture is built.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // As the assertions below show, 40 and 20 size the view, 30 and 10 size the bitmap, the
        // colour string sets the background, and "guid" is echoed in hash messages.
        return new ZenmetraWebTexture("guid", 0, 0, 40, 20, 30, 10, 1, colour);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each logged message has the form "object.method: message".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void textureMakesASizedViewAndANativeSizeBitmapInItsColour() {
        ZenmetraWebTexture texture = texture("10,20,30");
        assertEquals(40, texture.webView.getWidth());
        assertEquals(20, texture.webView.getHeight());
        assertFalse(texture.webView.isPageLoaded());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, texture.webView.getSettings().getMixedContentMode());
        assertEquals(30, texture.bitmap.getWidth());
        assertEquals(10, texture.bitmap.getHeight());
        // The colour "10,20,30" fills the bitmap with opaque argb(255, 10, 20, 30).
        texture.LoadHtml("");
        assertEquals(Color.argb(255, 10, 20, 30), texture.bitmap.getPixel(0, 0));

        // A colour string with only two parts falls back to white.
        ZenmetraWebTexture white = texture("10,20");
        white.LoadHtml("");
        assertEquals(Color.WHITE, white.bitmap.getPixel(0, 0));
    }

    @Test
    public void nativeHashCoversExactlyThePixelBytes() {
        ZenmetraWebTexture texture = texture("");
        // A 2x3 RGBA image needs 2*3*4 = 24 bytes, and one extra is added. Equal hashes for a
        // clone show the hash depends on content, not identity. Changing byte 24 leaves the hash
        // alone, while changing byte 23 alters it, so exactly width*height*4 bytes are hashed.
        byte[] pixels = new byte[2 * 3 * 4 + 1];
        String hash = texture.gethash(pixels, 2, 3);
        assertEquals(hash, texture.gethash(pixels.clone(), 2, 3));
        pixels[2 * 3 * 4] = 1;
        assertEquals(hash, texture.gethash(pixels, 2, 3));
        pixels[2 * 3 * 4 - 1] = 1;
        assertNotEquals(hash, texture.gethash(pixels, 2, 3));
    }

    @Test
    public void blankPageIsLoadedAtOnceAndCopiedOnce() {
        ZenmetraWebTexture texture = texture("10,20,30");
        // about:blank and empty HTML count as loaded content at once, with no idle and no frame
        // capture.
        texture.LoadURL("about:blank");
        assertTrue(texture.contentHasLoaded);
        texture.LoadHtml("");
        assertTrue(texture.contentHasLoaded);
        idle();
        assertTrue(texture.webView.isPageLoaded());

        texture.CopyWebpage();
        // One capture followed by one copy sets bitmapCopied and counts one frame.
        texture.copybitmap();
        assertTrue(texture.bitmapCopied);
        assertEquals(1, texture.framesCopied);
        // GetData should return all 30*10*4 = 1200 bytes of the background colour, in the byte
        // order Bitmap.copyPixelsToBuffer uses.
        Bitmap background = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.argb(255, 10, 20, 30));
        ByteBuffer expected = ByteBuffer.allocate(30 * 10 * 4);
        background.copyPixelsToBuffer(expected);
        assertArrayEquals(expected.array(), texture.GetData());

        // Copying again without a new capture does not count another frame.
        texture.copybitmap();
        assertEquals(1, texture.framesCopied);

        // HTML containing %, # and a non-ASCII letter reaches loadDataWithBaseURL unchanged.
        texture.LoadHtml("<p>100% #1 \u00fc</p>");
        idle();
        assertTrue(texture.webView.isPageLoaded());
        assertEquals("<p>100% #1 \u00fc</p>", shadowOf(texture.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void pageOfOnlyTheBackgroundNeverCountsAsContent() {
        ZenmetraWebTexture texture = texture("10,20,30");
        texture.LoadURL("http://localhost/");
        idle();
        assertTrue(texture.webView.isPageLoaded());
        // The shadowed view draws nothing, so the captured frame is only the background colour;
        // that never sets contentHasLoaded and is not copied.
        texture.CopyWebpage();
        texture.copybitmap();
        assertFalse(texture.contentHasLoaded);
        assertFalse(texture.bitmapCopied);
        assertEquals(0, texture.framesCopied);
    }

    @Test
    public void touchTapsAtFractionsOfTheViewSize() {
        ZenmetraWebTexture texture = texture("");
        // On the 40x20 view, 0.25 and 0.5 give x = 0.25*40 = 10 and y = 0.5*20 = 10, sent as one
        // down event and one up event at that point.
        texture.touch(0.25f, 0.5f);
        ShadowWebViewRenderer renderer = Shadow.extract(texture.webView);
        assertEquals(2, renderer.touchEvents.size());
        MotionEvent down = renderer.touchEvents.get(0);
        MotionEvent up = renderer.touchEvents.get(1);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        for (MotionEvent event : renderer.touchEvents) {
            assertEquals(10f, event.getX(), 0f);
            assertEquals(10f, event.getY(), 0f);
        }
    }

    @Test
    public void hashIsSentForAFreshFrameOnly() {
        ZenmetraWebTexture texture = texture("10,20,30");
        // With no captured frame, calculateHash sends nothing to Unity.
        texture.calculateHash("M");
        assertEquals(0, unityMessages().size());

        texture.LoadHtml("");
        idle();
        texture.CopyWebpage();
        texture.calculateHash("M");
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        // After one capture, exactly one message goes out: "M.HashCalculated: guid," followed by
        // 16 lowercase hex digits.
        assertTrue(messages.get(0), messages.get(0).matches("M\\.HashCalculated: guid,[0-9a-f]{16}"));
    }

    @Test
    public void userAgentIsSentToTheGivenObjectAndMethod() {
        texture("");
        // The default user agent of a fresh WebView is sent to object "O", method "m".
        ZenmetraWebUtils.RequestUserAgent("O", "m");
        String userAgent = new WebView(UnityPlayer.currentActivity).getSettings().getUserAgentString();
        assertEquals(Arrays.asList("O.m: " + userAgent), unityMessages());
    }

    @Test
    public void destroyReleasesTheViewAndTheBitmap() {
        ZenmetraWebTexture texture = texture("");
        WebView view = texture.webView;
        Bitmap bitmap = texture.bitmap;
        // destroy must destroy the view, recycle the bitmap and clear the webView field.
        texture.destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(bitmap.isRecycled());
        assertNull(texture.webView);
    }
}

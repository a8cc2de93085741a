/*
 * Draws a web view off screen into a bitmap and uploads that bitmap into an existing OpenGL
 * texture for Unity. The constructor parses the background colour and then creates the view and
 * bitmap later on the UI thread. LoadURL or LoadHtml resets the state flags. CopyWebpage then
 * draws the page into the bitmap on the UI thread and sets freshBitmap once content is detected,
 * and copybitmap uploads that bitmap on the GL thread and clears freshBitmap again. The shared
 * locked flag stops these steps, and calculateHash, from running over one another.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class ZenmetraWebTexture {

    ZenmetraWebView webView =null;
    Bitmap bitmap =null;
    public boolean bitmapCopied =false;
    public boolean freshBitmap =false;
    public boolean contentHasLoaded = false;
    public int framesCopied =0;

    final int SAMPLE_SIZE =5;

    int TexturePtr;
    int offsetX;
    int offsetY;
    int adjustedOffsetX;
    int adjustedOffsetY;
    String Guid;

    int backgroundColour;



    String ZenmetraManagerName;

    public ZenmetraWebTexture(String guid, int offset_x, int offset_y, int width, int height, int native_width, int native_height, int texture_ptr, String BackgroundColour)
    {

        TexturePtr = texture_ptr;
        offsetX = offset_x;
        offsetY = offset_y;
        // Centres the larger view inside the smaller bitmap, with integer division truncating. For
        // example, width 1024 and native_width 1000 at offset 0 give adjustedOffsetX 12, while
        // height 600 and native_height 500 give adjustedOffsetY -50.
        adjustedOffsetX = offsetX + ((width -  native_width)/2);
        adjustedOffsetY = offsetY + ((native_height -  height)/2);

        Guid = guid;

        int red =255;
        int green =255;
        int blue =255;
        int alpha =255;


        // Accepts "R,G,B" or "R,G,B,A" in 0-255 parts, so "255,0,0" gives opaque red. Fewer than
        // three parts leaves opaque white, and a non-numeric part makes the constructor throw
        // NumberFormatException.
        if (BackgroundColour != null && BackgroundColour.length() > 0)
        {
            String[] colours = BackgroundColour.split(",");
            if (colours.length >= 3)
            {
                red = Integer.parseInt(colours[0]);
                green = Integer.parseInt(colours[1]);
                blue = Integer.parseInt(colours[2]);
            }
            if (colours.length >= 4){
                alpha = Integer.parseInt(colours[3]);
            }
        }
        backgroundColour = Color.argb(alpha, red, green, blue);

        // webView and bitmap are assigned only when this runnable runs, so until then both are
        // null. The native library loaded next supplies gethash.
        UnityPlayer.currentActivity.runOnUiThread(() -> webView = createWebView(width, height, native_width, native_height));
        System.loadLibrary("rust");
    }



    private ZenmetraWebView createWebView(int width, int height, int native_width, int native_height)
    {
        ZenmetraWebView webView = new ZenmetraWebView(UnityPlayer.currentActivity);   //Create an instance of WebView to use
        webView.setBackgroundColor(backgroundColour);
        webView.Initialize(width, height);
        webView.setInitialScale(100);

        // The bitmap has the native size, while the view is laid out at width by height; the
        // adjusted offsets crop between the two.
        bitmap = Bitmap.createBitmap(native_width,native_height, Bitmap.Config.ARGB_8888);

        return webView;
    }


    /**
     * Resetting the flags makes CopyWebpage sample the page again. about:blank is marked loaded at
     * once because a blank page never differs from the background, so the sampling would never set
     * the flag.
     */
    public void LoadURL(final String url){
        bitmapCopied =false;
        freshBitmap =false;
        contentHasLoaded=false;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                bitmap.eraseColor(backgroundColour);

                if (webView != null) {
                    try {
                    webView.loadUrl(url);
                    if (url.equals("about:blank"))
                        contentHasLoaded = true;

                    }catch (Exception e) {
                        Log.e("Unity", "error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        });
    }

    /**
     * An empty string is marked loaded at once for the same reason as about:blank in LoadURL.
     */
    public void LoadHtml(final String html){
        bitmapCopied =false;
        freshBitmap =false;
        contentHasLoaded=false;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ZenmetraWebTexture.this)
                {
                    bitmap.eraseColor(backgroundColour);
                }

                if (webView != null) {
                    try {
                        webView.loadHtml(html);
                        if (html.length() ==0)
                            contentHasLoaded = true;

                    }catch (Exception e) {
                        Log.e("Unity", "error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        });
    }


    /**
     * Must run on the thread whose GL context owns TexturePtr. texSubImage2D writes into existing
     * texture storage, so the texture must already be at least native_width by native_height.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void copybitmap() {
        // don't copy if it's current
        if (locked || ! freshBitmap || !contentHasLoaded)
        {
            return;
        }

        locked = true;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, TexturePtr);

        synchronized (this) {
            try {
                if (bitmap != null && !bitmap.isRecycled()) {
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
                }
            } catch (Exception ex) {
                Log.e("Unity", "Error in copy bitmap " + ex.getMessage());
            }

        }

        // Clearing freshBitmap lets the next CopyWebpage draw a new frame into the bitmap.
        freshBitmap =false;
        locked = false;
        bitmapCopied =true;
        framesCopied++;
    }

    /**
     * Returns contentHasLoaded as it stands before the posted runnable runs, so the result
     * reflects earlier calls.
     */
    public boolean CopyWebpage()
    {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // dont paint if it hasn't refreshed
                if (locked || freshBitmap)
                    return;

                if (webView.isPageLoaded())
                {
                    locked = true;

                    synchronized (ZenmetraWebTexture.this) {
                        Canvas tCanvas = new Canvas(bitmap);
                        // The vertical flip suits GL's bottom-up rows. A view point (x, y) lands
                        // at (x - adjustedOffsetX, viewHeight + adjustedOffsetY - y). With view
                        // height 600 and adjustedOffsetY -50, view row 550 becomes bitmap row 0
                        // and view row 51 becomes row 499.
                        tCanvas.scale(1f, -1f);
                        tCanvas.translate(-adjustedOffsetX, -webView.getHeight() - adjustedOffsetY);
                        webView.draw(tCanvas);
                    }


                    if (!contentHasLoaded) {

                        // Reads five random pixels, and any one that differs from the full ARGB
                        // background value marks the content loaded. A page mostly in the
                        // background colour may need several calls before this happens.
                        Random rand = new Random();

                        synchronized (ZenmetraWebTexture.this) {
                            for (int i = 0; i < SAMPLE_SIZE; i++) {
                                if (bitmap.getPixel(rand.nextInt(bitmap.getWidth()), rand.nextInt(bitmap.getHeight())) != backgroundColour) {
                                    contentHasLoaded = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (contentHasLoaded) {
                        freshBitmap = true;
                    }

                    locked = false;
                }
            }
        });
        return contentHasLoaded;
    }

    boolean locked;

    /**
     * Returns a copy of the bitmap's raw ARGB_8888 pixels, four bytes per pixel, so a 1000x500
     * bitmap gives 2,000,000 bytes.
     */
    public byte[] GetData() {

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * xPos and yPos are fractions of the view size, so 0.5 on a 1024-wide view gives x 512. A down
     * and an up event at the same point act as a tap.
     */
    public void touch(float xPos, float yPos)
    {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                float x = xPos * webView.getWidth();
                float y = yPos * webView.getHeight();

                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
            }

        });
    }

    /**
     * Setting locked first makes copybitmap, CopyWebpage and calculateHash return early from now
     * on.
     */
    public void destroy() {
        // clean up other resources

        locked =true;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (webView != null)
                {
                    synchronized (this) {

                        webView.destroy();
                        webView=null;
                    }
                }

                if (bitmap != null)
                {
                    synchronized (ZenmetraWebTexture.this) {
                        bitmap.recycle();
                        bitmap=null;
                    }
                }
            }

        });
    }


     /**
      * Runs only when a fresh, loaded frame exists. Unlike CopyWebpage, it draws the whole view at
      * its laid-out size, shifted by the raw offsets and without flipping.
      */
     public void calculateHash(String managerName) {
        ZenmetraManagerName = managerName;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

             @Override
             public void run() {

                 if (locked)
                     return;
                 if (!freshBitmap)
                     return;
                 if (!contentHasLoaded)
                     return;

                 locked = true;

                 Bitmap tempBitmap = null;

                 synchronized (this) {
                     if (webView != null) {
                         tempBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                     }
                 }

                 if (tempBitmap != null) {


                     Canvas tCanvas = new Canvas(tempBitmap);
                     tCanvas.translate(offsetX,offsetY);

                     synchronized (this) {

                         webView.draw(tCanvas);
                     }

                     ByteBuffer buffer = ByteBuffer.allocate(tempBitmap.getByteCount());
                     tempBitmap.copyPixelsToBuffer(buffer);
                     byte[] byteArray = buffer.array();

                     String hash = gethash(byteArray, tempBitmap.getWidth(), tempBitmap.getHeight());

                     // The reply goes to the HashCalculated method of the named Unity object as
                     // "guid,hash".
                     UnityPlayer.UnitySendMessage(ZenmetraManagerName, "HashCalculated", Guid + "," + hash);


                     tempBitmap.recycle();
                 }
                 locked = false;
             }
         });
    }


    /**
     * Implemented in the native library loaded by the constructor; it takes the pixel bytes with
     * their dimensions.
     */
    native String gethash(byte[] bm, int width, int height);
}

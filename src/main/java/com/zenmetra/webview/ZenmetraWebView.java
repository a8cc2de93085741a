/*
 * A WebView given a fixed size so that it can be drawn off screen into bitmaps. Initialize must
 * run before loadUrl, loadHtml, isPageLoaded or PageHasLoaded, because it creates webViewClient,
 * and the field is null until then. Both load methods clear the client's pageHasLoaded flag before
 * loading, so the loaded checks report false until the client sets the flag again.
 */
package com.zenmetra.webview;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebView  extends WebView {

    ZenmetraWebViewClient webViewClient;

    public ZenmetraWebView() {
        this(UnityPlayer.currentActivity);
    }

    public ZenmetraWebView(@NonNull Context context) {
        super(context);

    }

    public boolean isPageLoaded() {
        return webViewClient.pageHasLoaded;
    }

    /**
     * layout gives the view its width and height directly, so it can be drawn at that size.
     */
    public void Initialize(int width, int height){

        // initialise the screen size
        layout(0, 0, width, height);
        setDrawingCacheEnabled(true);

        clearCache(true);

        WebSettings webSettings = getSettings();

        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable hardware acceleration
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // https pages never load http resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webViewClient = new  ZenmetraWebViewClient();
        setWebViewClient(webViewClient);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

   @Override
    public void loadUrl(String url)
    {
        webViewClient.pageHasLoaded =false;
        super.loadUrl(url);
    }

    public void loadHtml(String html) {
        webViewClient.pageHasLoaded =false;
        // Uses a null base URL and decodes the markup as UTF-8 text/html.
        super.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public boolean PageHasLoaded() {
        return webViewClient.pageHasLoaded;
    }
}

/*
 * Sets a public flag once the WebView reports that a page has finished loading; the flag starts
 * false.
 */
package com.zenmetra.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZenmetraWebViewClient extends WebViewClient {

    public boolean pageHasLoaded = false;

    @Override
    public void onPageFinished(WebView view, String url) {
        pageHasLoaded = true;
    }
}

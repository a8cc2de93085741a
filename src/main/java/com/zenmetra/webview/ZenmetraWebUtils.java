/*
 * Creates a temporary web view on the UI thread only to read its default user agent string,
 * destroys it, and sends the string to the given Unity object and method.
 */
package com.zenmetra.webview;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebUtils {

    public static void RequestUserAgent(String gameObjectName, String callbackMethod)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZenmetraWebView webView = new ZenmetraWebView(UnityPlayer.currentActivity);
                String userAgent =  webView.getSettings().getUserAgentString();
                webView.destroy();
                UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, userAgent  );
            }
        });
    }
}

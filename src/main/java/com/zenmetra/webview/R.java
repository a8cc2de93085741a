package com.zenmetra.webview;

public final class R {
    private R() {}
}

package com.example.ui

import android.webkit.JavascriptInterface

/**
 * JavaScript interface that lets the web page read the cached clipboard text synchronously.
 */
class AndroidClipboardBridge {
    /**
     * Volatile because JavaScript calls arrive on a WebView thread, not the writer's thread.
     */
    @Volatile
    var cachedClipText: String = ""

    /**
     * Returns an empty string until something sets the cache.
     */
    @JavascriptInterface
    fun getClipboardText(): String {
        return cachedClipText
    }
}

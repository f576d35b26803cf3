/* Stand-in for Tencent X5's WebChromeClient: WebView adapts it to an android.webkit.WebChromeClient. */
package com.tencent.smtt.sdk;

import android.net.Uri;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

public class WebChromeClient {

    /**
     * This class is empty here, unlike android.webkit's FileChooserParams, which exposes the
     * accept types, the mode and createIntent.
     */
    public abstract static class FileChooserParams {
    }

    public void onHideCustomView() {
    }

    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
    }
}

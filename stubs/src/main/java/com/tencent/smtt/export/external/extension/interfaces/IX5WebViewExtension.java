/* Stand-in for Tencent X5's IX5WebViewExtension: only present when an X5 core runs, which never happens here. */
package com.tencent.smtt.export.external.extension.interfaces;

import android.os.Bundle;

public interface IX5WebViewExtension {

    Object invokeMiscMethod(String method, Bundle data);
}

/* Stand-in for Tencent X5's CookieSyncManager: syncing flushes android.webkit.CookieManager. */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieSyncManager {

    private static CookieSyncManager instance;

    /**
     * This stub ignores the context, which the X5 class uses to build the instance.
     */
    public static synchronized CookieSyncManager createInstance(Context context) {
        if (instance == null) instance = new CookieSyncManager();
        return instance;
    }

    public static synchronized CookieSyncManager getInstance() {
        if (instance == null) throw new IllegalStateException("CookieSyncManager::createInstance() needs to be called before CookieSyncManager::getInstance()");
        return instance;
    }

    public void sync() {
        CookieManager.getInstance().flush();
    }
}

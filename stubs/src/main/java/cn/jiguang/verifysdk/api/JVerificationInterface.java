// Stands in for JVerification's JVerificationInterface (cn.jiguang.verifysdk.api): one-tap sign-in
// is not available, so init and preLogin answer with a failure code.
package cn.jiguang.verifysdk.api;

import android.content.Context;

public class JVerificationInterface {

    /** Not a success code: the app goes on only on init code 8000. */
    public static final int CODE_NOT_AVAILABLE = -1;
    private static final String NOT_AVAILABLE = "JVerification not available";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context, RequestCallback<Object> callback) {
        callback.onResult(CODE_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        listener.onResult(CODE_NOT_AVAILABLE, NOT_AVAILABLE);
    }
}

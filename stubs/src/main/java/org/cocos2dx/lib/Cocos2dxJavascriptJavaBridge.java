/* Stand-in for Cocos2d-x's Cocos2dxJavascriptJavaBridge: there is no Cocos JavaScript engine to evaluate in. */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    /** Returns 0, the engine's "not evaluated", after logging the script it was handed. */
    public static int evalString(String value) {
        Log.d("Cocos2dxJSBridge", "evalString: " + value);
        return 0;
    }
}

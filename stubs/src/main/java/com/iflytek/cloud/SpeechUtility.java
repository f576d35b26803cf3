/* Stand-in for iFlytek MSC's SpeechUtility: there is no iFlytek service to log in to. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}

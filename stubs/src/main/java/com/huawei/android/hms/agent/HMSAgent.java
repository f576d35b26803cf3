// Stands in for the HMS Agent's HMSAgent (com.huawei.android.hms.agent): Huawei billing is not
// available, so every payment answers unpaid with a failure code and no result. Huawei ID sign-in
// answers with the account signed in on the device, and fails while there is none.
package com.huawei.android.hms.agent;

import com.huawei.android.hms.agent.hwid.handler.SignInHandler;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.entity.pay.PayReq;

public class HMSAgent {

    /** Not the success code 0: the payment did not happen. */
    public static final int PAY_NOT_AVAILABLE = -1;

    public static class Pay {

        public static void pay(PayReq request, PayHandler handler) {
            handler.onResult(PAY_NOT_AVAILABLE, null);
        }
    }

    /** Not the success code 0: no Huawei ID is signed in on the device. */
    public static final int HWID_NOT_SIGNED_IN = -1005;

    public static class Hwid {

        /** The open id of the Huawei ID signed in on the device (none on this host unless a test signs one in). */
        public static String deviceOpenId;

        public static void signIn(boolean forceLogin, SignInHandler handler) {
            String openId = deviceOpenId;
            if (openId == null) {
                handler.onResult(HWID_NOT_SIGNED_IN, null);
            } else {
                handler.onResult(0, new SignInHuaweiId(openId, "hwat-" + openId));
            }
        }
    }
}

// Stands in for the HMS Agent's HMSAgent (com.huawei.android.hms.agent): Huawei billing is not
// available, so every payment answers unpaid with a failure code and no result.
package com.huawei.android.hms.agent;

import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.pay.PayReq;

public class HMSAgent {

    /** Not the success code 0: the payment did not happen. */
    public static final int PAY_NOT_AVAILABLE = -1;

    public static class Pay {

        public static void pay(PayReq request, PayHandler handler) {
            handler.onResult(PAY_NOT_AVAILABLE, null);
        }
    }
}

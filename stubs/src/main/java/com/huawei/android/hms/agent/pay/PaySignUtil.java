// Stands in for the HMS Agent's PaySignUtil (com.huawei.android.hms.agent.pay): no payment result is
// ever genuine here, so every signature check fails.
package com.huawei.android.hms.agent.pay;

import com.huawei.hms.support.api.pay.PayResultInfo;

public class PaySignUtil {

    public static boolean checkSign(PayResultInfo info, String publicKey) {
        return false;
    }
}

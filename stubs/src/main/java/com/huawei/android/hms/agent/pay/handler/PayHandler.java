// Stands in for the HMS Agent's PayHandler (com.huawei.android.hms.agent.pay.handler): the answer to a payment.
package com.huawei.android.hms.agent.pay.handler;

import com.huawei.hms.support.api.pay.PayResultInfo;

public interface PayHandler {
    void onResult(int retCode, PayResultInfo payInfo);
}

// Stands in for the HMS Agent's SignInHandler (com.huawei.android.hms.agent.hwid.handler): the answer to a Huawei ID sign-in.
package com.huawei.android.hms.agent.hwid.handler;

import com.huawei.hms.support.api.hwid.SignInHuaweiId;

public interface SignInHandler {
    void onResult(int rtnCode, SignInHuaweiId signInResult);
}

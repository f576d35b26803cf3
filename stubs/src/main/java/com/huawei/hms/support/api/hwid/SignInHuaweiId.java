// Stands in for HMS's SignInHuaweiId (com.huawei.hms.support.api.hwid): the signed-in Huawei ID,
// its open id and the access token the app's backend checks.
package com.huawei.hms.support.api.hwid;

public class SignInHuaweiId {
    private final String openId;
    private final String accessToken;

    public SignInHuaweiId(String openId, String accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public String getOpenId() { return openId; }

    public String getAccessToken() { return accessToken; }
}

// Stands in for Huawei HMS's PayReq (com.huawei.hms.support.api.entity.pay): the order the app fills.
package com.huawei.hms.support.api.entity.pay;

public class PayReq {
    public int sdkChannel;
    public String applicationID;
    public String merchantId;
    public String merchantName;
    public String productName;
    public String productDesc;
    public String amount;
    public String requestId;
    public String serviceCatalog;
    public String sign;
    public String url;
}

// Stands in for Huawei HMS's PayResultInfo (com.huawei.hms.support.api.pay): the result of a payment.
package com.huawei.hms.support.api.pay;

public class PayResultInfo {
}

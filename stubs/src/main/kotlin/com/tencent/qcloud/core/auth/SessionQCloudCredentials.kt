// Stands in for Tencent COS's SessionQCloudCredentials (com.tencent.qcloud.core.auth): the temporary key, token and validity window of one session.
package com.tencent.qcloud.core.auth

class SessionQCloudCredentials(
    val secretId: String,
    val secretKey: String,
    val token: String,
    val startTime: Long,
    val expiredTime: Long
)

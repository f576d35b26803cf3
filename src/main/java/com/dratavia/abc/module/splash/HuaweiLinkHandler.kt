/*
 * Resolves a Huawei deep link into an in-app destination. It reads level, cid and courseType from
 * the JSON, asks getHuaweiLink for a target, then opens the main course tab, a step page or a web
 * page, and finishes the activity. Anything thrown inside runCatching ends in onFailure, which
 * shows a toast and finishes the activity. That includes missing fields, network errors and
 * response codes other than 200 and 499.
 */
package com.dratavia.abc.module.splash

import com.google.gson.JsonObject
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.getString
import com.dratavia.module.basic.extension.chinese

internal class HuaweiLinkHandler(
    private val json: JsonObject,
    private val activity: SplashActivity
) {
    suspend fun handle() {
        kotlin.runCatching {
            val level = json.getString("level")
            val cid = json.getString("cid")
            val courseType = json.getString("courseType")
            // The response code picks the branch; on success, data.toPage picks the destination.
            SplashApiHolder.api.getHuaweiLink(level, courseType, cid).run {
                when (code) {
                    200 -> {
                        // Null data, or a toPage other than 0, 1 or 2, opens nothing, but the
                        // activity still finishes below.
                        when (data?.toPage) {
                            0 -> {
                                activity.startRouteActivity(
                                    "app/main",
                                    "where" to "to_course",
                                    "level" to level.toIntOrNull()
                                )
                            }

                            // The level string becomes an Int or null, so a non-numeric level
                            // reaches the main route as null.
                            1 -> {
                                activity.startRouteActivity(
                                    "step/step", "cid" to cid
                                )
                            }

                            2 -> {
                                data?.run {
                                    activity.openWebActivity(pageUrl ?: "", landscape)
                                }
                            }
                        }
                        activity.finish()
                    }

                    // On 499 the session is marked logged out, but only if it was logged in, and
                    // the tab index is reset to 0; the activity is not finished on this path.
                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }

                    else -> {
                        // Throwing routes the server message, or the fallback text, into the
                        // onFailure toast below.
                        throw BasicException(msg ?: "服务器异常")
                    }
                }
            }
        }.onFailure {
            activity.toast(it.chinese("请求失败，请重试"))
            activity.finish()
        }
    }
}

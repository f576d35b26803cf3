/*
 * Headless fragment that turns activity results and permission results into calls on
 * CallbackHolder objects kept in activityResults and fragmentResults, keyed by request code. Each
 * start method stores its holder before launching, so the result can find it. The result handlers
 * remove the entry, so a holder fires at most once per registration, and reusing a pending request
 * code replaces the earlier holder.
 */
package com.dratavia.abc.extensions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment

class EmptyFragment : Fragment() {

    fun startActivityForCallback(
        requestCode: Int,
        intent: Intent,
        options: Bundle?,
        animationRes: Pair<Int, Int>?,
        callback: (Intent) -> Unit
    ): CallbackHolder<Intent> {
        val callbackHolder = CallbackHolder(callback)
        activityResults[requestCode] = callbackHolder
        startActivityForResult(intent, requestCode, options)

        // 添加了一个动画
        activity?.apply {
            if (animationRes != null) {
                overridePendingTransition(animationRes.first, animationRes.second)
            }
        }
        return callbackHolder
    }

    fun startActivityWithHolder(
        lambdaHolder: CallbackHolder<Intent>,
        requestCode: Int,
        intent: Intent,
        options: Bundle?,
        animationRes: Pair<Int, Int>?
    ): CallbackHolder<Intent> {
        activityResults[requestCode] = lambdaHolder
        startActivityForResult(intent, requestCode, options)

        // 添加了一个动画
        activity?.apply {
            if (animationRes != null) {
                overridePendingTransition(animationRes.first, animationRes.second)
            }
        }
        return lambdaHolder
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val remove = activityResults.remove(requestCode)
        remove?.apply {
            notifyStart()
            // notifyStart always comes first. RESULT_OK delivers the data or an empty Intent,
            // cancellation only finishes, and any other code goes to notifyProgress together with
            // that code.
            when (resultCode) {
                Activity.RESULT_OK -> onSuccess(data ?: Intent())
                Activity.RESULT_CANCELED -> notifyFinish()
                else -> notifyProgress(data ?: Intent(), resultCode)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val remove = fragmentResults.remove(requestCode)
        if (remove == null) {
            return
        }
        // Empty arrays mean the request was interrupted; the holder has already been removed and
        // gets no call.
        if (permissions.isEmpty() && grantResults.isEmpty()) {
            return
        }
        // 收集被拒绝的权限
        val list = mutableListOf<String>()
        // Pairs results with permissions by index: [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED]
        // ends in notifyDenied([RECORD_AUDIO]).
        grantResults.forEachIndexed { index, i ->
            if (i != PackageManager.PERMISSION_GRANTED) {
                list.add(permissions[index])
            }
        }
        if (list.isEmpty()) {
            remove.onSuccess(Unit)
        } else {
            remove.notifyDenied(list)
        }
    }
}

/*
 * Asks the user for a list of runtime permissions one at a time through a headless fragment, then
 * reports a single yes/no result to the caller. requestItems drops permissions that are already
 * granted and links the rest into a chain held in the shared companion field pendingItem. It then
 * adds a PermissionX that carries the callback. Once attached, the fragment requests the head of
 * the chain and moves on after each grant. On a denial it shows a dialog that can retry, open the
 * app's settings or give up. Every exit removes the fragment, and the callback then reports true
 * only if the whole chain was granted.
 */
package com.dratavia.module.basic.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.showNormalDialog

class PermissionX : Fragment() {

    /**
     * Set by requestItems before the fragment is added. It is invoked from onDestroyView and
     * cleared in onDestroy, so the destroyed fragment no longer holds the caller's lambda.
     */
    var resultCallback: ((Boolean) -> Unit)? = null

    override fun onDestroy() {
        super.onDestroy()
        this.resultCallback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val callback = this.resultCallback
        // A null pendingItem means every item in the chain was granted. Removal after the last
        // grant therefore reports true, and removal at any earlier point reports false.
        callback?.invoke(pendingItem == null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first request waits until the fragment is attached to its activity, because
        // requestPermissions needs a host.
        requestCurrentPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE_REQUEST_PERMISSION) {
            return
        }
        if (grantResults.isEmpty()) {
            // An interrupted request counts as cancelled: removal with pendingItem set reports false.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        if (allGranted(grantResults)) {
            // Moves to the next item in the chain. After the last one, pendingItem becomes null
            // and requestCurrentPermission removes the fragment.
            pendingItem = pendingItem?.next
            requestCurrentPermission()
            return
        }
        // Only one permission is requested at a time, so index 0 is the one just denied. A false
        // answer here after a denial means the system will not show its prompt again, so the
        // dialog sends the user to settings instead of showing the item's tip.
        val shouldShowReason = shouldShowRequestPermissionRationale(permissions[0])
        val context = activity ?: return
        val reason = if (shouldShowReason) {
            pendingItem?.tip ?: ""
        } else {
            "权限被禁止，请转到设置界面允许应用程序获取权限。相机、录音、读写手机存储等"
        }
        // Of the two actions, the first removes the fragment and so reports false, because
        // pendingItem still holds the denied item. The second asks again, or opens this app's
        // details screen in system settings.
        context.showNormalDialog(reason, if (shouldShowReason) "确定" else "去设置", "权限申请", "取消",
            {
                requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
            },
            {
                if (shouldShowReason) {
                    requestCurrentPermission()
                } else {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", this.context?.packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SETTINGS) {
            // Coming back from settings asks again for the same item, whatever the result code. If
            // the user granted it there, the request succeeds without a prompt and the chain
            // continues.
            requestCurrentPermission()
        }
    }

    private fun requestCurrentPermission() {
        val item = pendingItem
        if (item == null) {
            // With no item left, removing the fragment triggers the callback through
            // onDestroyView.
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        requestPermissions(arrayOf(item.name), REQUEST_CODE_REQUEST_PERMISSION)
    }

    /**
     * Any denied entry fails the whole result. The empty case never reaches here, because
     * onRequestPermissionsResult handles it first.
     */
    private fun allGranted(grantResults: IntArray): Boolean {
        for (grant in grantResults) {
            if (grant == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    // A permission to request, linked to the one requested after it
    data class PermissionObj(val name: String, val tip: String, var next: PermissionObj? = null)

    companion object {
        private const val REQUEST_CODE_REQUEST_PERMISSION = 3001
        private const val REQUEST_CODE_SETTINGS = 3002
        // Head of the chain of permissions still to be requested
        private var pendingItem: PermissionObj? = null

        /**
         * Only checks and never requests. The result is true when no listed permission is missing,
         * so an empty array also gives true. A Fragment target with no context never calls result.
         */
        fun checkPermissions(target: Any, permissions: Array<String>, result: (Boolean) -> Unit) {
            target.withFragmentContext { fragmentContext ->
                val pendingPermissions = permissions.filter {
                    ActivityCompat.checkSelfPermission(fragmentContext, it) != PackageManager.PERMISSION_GRANTED
                }
                result.invoke(pendingPermissions.isEmpty())
            }
        }

        fun requestItems(target: Any, permissions: Array<PermissionObj>, callBack: ((Boolean) -> Unit)) {
            target.withFragmentContext { fragmentContext ->
                val pendingPermissions = permissions.filter {
                    ActivityCompat.checkSelfPermission(fragmentContext, it.name) != PackageManager.PERMISSION_GRANTED
                }
                if (pendingPermissions.isEmpty()) {
                    callBack.invoke(true)
                    return@withFragmentContext
                }
                // Example: if CAMERA is granted but RECORD_AUDIO and STORAGE are not, pendingItem
                // becomes RECORD_AUDIO, and its next is STORAGE.
                pendingPermissions.forEachIndexed { index, permissionItem ->
                    if (index == 0) {
                        pendingItem = permissionItem
                    }
                    if (index < pendingPermissions.size - 1) {
                        permissionItem.next = pendingPermissions[index + 1]
                    }
                }
                // A Fragment target hosts the helper in its child manager, tying it to that
                // fragment's lifecycle. The null tag means the helper can only be reached by
                // reference.
                val fragmentManager = (target as? FragmentActivity)?.supportFragmentManager
                    ?: (target as? Fragment)?.childFragmentManager
                fragmentManager?.beginTransaction()?.let { transaction ->
                    transaction.add(PermissionX().apply {
                        resultCallback = callBack
                    }, null)?.commitAllowingStateLoss()
                }
            }
        }

        /**
         * Runs block with a Context taken from the target. A Fragment that is not attached skips
         * block silently, and any other type throws BasicException.
         */
        private fun Any.withFragmentContext(block: (Context) -> Unit) {
            when (this) {
                is FragmentActivity -> block.invoke(this)
                is Fragment -> this.context?.let { block.invoke(it) }
                else -> throw BasicException("context must be FragmentActivity or Fragment")
            }
        }
    }
}

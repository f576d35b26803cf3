/*
 * Looks up views by id under this fragment's root view and keeps them in a map that is created on
 * first use and emptied when the view is destroyed.
 */
package com.dratavia.abc.nhome.fragment

import android.view.View
import com.dratavia.abc.set.UserInfoActivity

class PadUserInfoFragment : BaseUserInfoFragment<UserInfoActivity>() {

    private var viewCache: HashMap<Int, View?>? = null

    override fun getCachedView(id: Int): View? {
        var view = viewCache?.get(id)
        // A cached null also reaches this branch, so an id that was not found is searched for
        // again on every call.
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            if (viewCache == null) {
                viewCache = HashMap()
            }
            viewCache?.put(id, view)
        }
        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}

package com.dratavia.abc.nhome.fragment

import android.view.View
import com.dratavia.abc.nhome.MainActivity

class PhoneUserInfoFragment : BaseUserInfoFragment<MainActivity>() {

    private var viewCache23: HashMap<Int, View?>? = null

    /**
     * Memoizes findViewById results by id. Returns null while the fragment has no view, so call
     * this only between onCreateView and onDestroyView.
     */
    override fun getCachedView(id: Int): View? {
        var view = viewCache23?.get(id)
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            if (viewCache23 == null) {
                viewCache23 = HashMap()
            }
            viewCache23?.put(id, view)
        }
        return view
    }


    override fun clearViewCache() {
        viewCache23?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped and looked up again
        // from the next view.
        clearViewCache()
    }
}

/*
 * Shows a list of countries from the shared LoginViewModel and lets the user pick one. initView
 * first sets item spacing on the list, then observes countryItems, and only after that asks the
 * view model to load countries, so the result reaches the observer. Each list emission builds a
 * fresh CountryAdapter. A tap stores the chosen item through selectCountry and then pops the login
 * back stack. CountryViewHolder looks up its two text views once, and CountryAdapter binds them
 * per position.
 */
package com.dratavia.module.login.fragment

import android.view.View
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.extension.itemDecoration
import com.dratavia.module.basic.extension.closeInputBoard
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import com.dratavia.module.login.bean.LoginCountryItem
import kotlinx.android.synthetic.main.login_fragment_country.*

class LoginCountryFragment : LoginBaseFragment(), Dismissible {

    override fun getLayoutId() = R.layout.login_fragment_country

    override fun isCancelable() = false

    // Scoped to the activity, so the country picked here is held by the same view model instance
    // the other login fragments of that activity get.
    override fun createViewModel(): LoginViewModel =
        ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)

    override fun initView() {
        // Falls back to 0 spacing when the fragment has no context.
        val itemSpacing = context?.dimenInt(R.dimen.pt_20) ?: 0
        loginCountryList.apply {
            // Every item gets equal left and right insets; with itemSpacing 20, the last item gets
            // a bottom of 40 and all others 0.
            itemDecoration { bound, isNewPadLayout, isLastItem ->
                bound.left = itemSpacing
                bound.right = itemSpacing
                // extra space below the last item only
                bound.bottom = if (isLastItem) itemSpacing * 2 else 0
            }
        }

        (viewModel as LoginViewModel).countryItems.observe(this, Observer { items ->
            loginCountryList.apply {
                // A new adapter replaces the old one on every emission, so the list always shows
                // exactly the latest items.
                adapter = CountryAdapter(items) { item ->
                    (viewModel as LoginViewModel).selectCountry(item)
                    // Without a parent activity the selection is still stored, but the screen is
                    // not popped.
                    parentActivity?.run {
                        getLoginFragment()?.tryPopBackStack()
                    }
                }
            }
        })
        (viewModel as LoginViewModel).loadCountries(view)

        // Runs after the load request and hides any open soft keyboard.
        parentActivity?.run {
            closeInputBoard()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    class CountryAdapter(private val array: List<LoginCountryItem>, val listener: (LoginCountryItem) -> Unit) : RecyclerView.Adapter<CountryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
            return CountryViewHolder(parent.inflateView(R.layout.login_item_country))
        }

        override fun getItemCount(): Int = array.size

        override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
            val item = array[position]
            holder.title.text = item.country
            // The dialling code is shown with a leading plus, e.g. code "86" shows "+86".
            holder.preg.text = "+" + item.code
            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows.
            holder.itemView.setOnClickListener {
                listener.invoke(item)
            }
        }
    }

    class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<RoundTextView>(R.id.loginCountryItemTitle)
        val preg = view.findViewById<TextView>(R.id.loginCountryItemCode)
    }
}

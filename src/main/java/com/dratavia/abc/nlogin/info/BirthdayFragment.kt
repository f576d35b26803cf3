/*
 * Collects the gender and birthday for sign-up and writes them straight into fields on the host
 * LoginInfoActivity. initViews first builds an inline date picker, then preselects the gender from
 * the stored user, and only then attaches the change listener. Each scroll of the picker stores
 * the birthday as yyyy-MM-dd on the host. The continue button either finishes sign-up or moves to
 * the name step, depending on the host's onlyOne flag.
 */
package com.dratavia.abc.nlogin.info

import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.AppSession
import com.dratavia.core.BaseFragment
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.module.basic.application.BaseApplication

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class BirthdayFragment : BaseFragment<PlaybackCallback, LoginInfoActivity>(),
    RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Only the boy button maps to 0; any other checked id maps to 1, the same encoding the
        // host uses.
        hostActivity?.gender = if(checkedId == R.id.boy) 0 else 1
    }

    override fun createPresenter(): PlaybackCallback? {
        return null
    }

    override fun initViews() {
        initPicker()
        val user = AppSession.getUser()
        if(user != null) {
            val radioGroup = view?.findViewById<RadioGroup>(R.id.gender_group)
            // This runs before the listener is attached below, so preselecting does not overwrite
            // the host's gender; the host changes only when the user picks.
            radioGroup?.check(if(user.gender == 0) R.id.boy else R.id.girl)
        }
        view?.findViewById<RadioGroup>(R.id.gender_group)?.setOnCheckedChangeListener(this)
        // throttleFirst drops repeated taps within one second, so a double tap cannot finish
        // sign-up or switch fragments twice.
        requireView().findViewById<TextView>(R.id.button).clicks().throttleFirst(1,TimeUnit.SECONDS).subscribe {
            BaseApplication.context.sendMTAEvent("sign_up_birthday_continue")
            if(hostActivity?.onlyOne == true) {
                hostActivity?.finishSignUp()
            } else {
                hostActivity?.switchToFragment(NameFragment::class.java.simpleName)
            }
        }.addTo(disposables)

    }

    private fun initPicker() {
        val selectedDate = Calendar.getInstance()
        // Calendar months are zero-based, so this is 1 March 2015, the same as the host's default
        // birthday string. If the user never scrolls, the host keeps that default.
        selectedDate.set(2015, 2, 1)
        val birthdayStartDate = Calendar.getInstance()
        birthdayStartDate.set(2000, 0, 1)
        val birthdayEndDate = Calendar.getInstance()
        // Re-setting today's year, month and day leaves the time fields untouched; the result caps
        // the selectable range at the current date.
        birthdayEndDate.set(
            birthdayEndDate.get(Calendar.YEAR),
            birthdayEndDate.get(Calendar.MONTH),
            birthdayEndDate.get(Calendar.DAY_OF_MONTH)
        )
        // The picker is embedded in the fragment's layout; only change events are handled
        timePicker = TimePickerBuilder(requireContext(), com.bigkoo.pickerview.listener.OnTimeSelectListener { _, _ -> })
            .isDialog(false)
            .setDate(selectedDate)
            .setDecorView(view?.findViewById<FrameLayout>(R.id.timePicker))
            .setRangDate(birthdayStartDate, birthdayEndDate)
            .setTimeSelectChangeListener(com.bigkoo.pickerview.listener.OnTimeSelectChangeListener { date ->
                hostActivity?.birthday = SimpleDateFormat("yyyy-MM-dd").format(date)
                com.orhanobut.logger.Logger.d("date = $date,info = ${hostActivity?.birthday}")
            })
            .build()
        // The picker is not a dialog, so show() is needed to make it appear inside the
        // R.id.timePicker frame.
        timePicker?.show()
    }

    private var timePicker: TimePickerView? = null


    override fun initData() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

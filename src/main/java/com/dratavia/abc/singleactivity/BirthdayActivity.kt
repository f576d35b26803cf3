/*
 * Lets the user pick a birth date, shows the resulting age, and on confirm turns that date into a
 * trial-lesson page. onDateChanged keeps the shared birth string current, and the confirm button
 * falls back to today if it is still empty. Logged-in users go through
 * AppSettings.api.getUserTrialLesson, which either opens a web page for a result or broadcasts a
 * cid. Other users log in first; then the meetGiftUrl endpoint is fetched and its JSON is parsed
 * by hand. Every success path sets RESULT_OK before finishing.
 */
package com.dratavia.abc.singleactivity

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.BaseActivity
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.startWebForResult
import com.dratavia.abc.extensions.toast
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.PlaybackCallback
import com.dratavia.abc.utils.DateUtils
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.cos.NetworkHelper
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.chinese
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_birthday.*
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class BirthdayActivity : BaseActivity<PlaybackCallback>(), DatePicker.OnDateChangedListener {

    /**
     * Birth date as year-month-day without zero padding; it stays null until the picker changes or
     * the confirm button fills in today.
     */
    private var birth: String? = null
    /**
     * Base URL taken from the launching intent; only the logged-out path reads it, after login
     * succeeds.
     */
    private var meetGiftUrl:String?=null

    override fun initViews() {
        meetGiftUrl=intent.getStringExtra("meetGiftUrl")
        val datePicker = findViewById<DatePicker>(R.id.birthday_picker)
        datePicker.init(
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH) + 1,
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
            this
        )
        // Capping maxDate at the current time keeps future birth dates out of the picker.
        datePicker.maxDate = System.currentTimeMillis()
        // The system Resources resolve the framework's own ids for the year, month and day
        // spinners inside DatePicker, so each spinner can be resized and recoloured below.
        val resources = Resources.getSystem()

        //年的设置
        var yearId = resources.getIdentifier("year", "id", "android")
        var yearView: NumberPicker = datePicker.findViewById(yearId)
        applyPickerLayout(yearView)
        applyDividerColor(yearView)
        //月的设置
        val monthId = resources.getIdentifier("month", "id", "android")
        val monthView: NumberPicker = datePicker.findViewById(monthId)
        applyPickerLayout(monthView)
        applyDividerColor(monthView)
        //日的设置
        val dayId = resources.getIdentifier("day", "id", "android")
        val dayView: NumberPicker = datePicker.findViewById(dayId)
        applyPickerLayout(dayView)
        applyDividerColor(dayView)

        // debounce lets a click through only after 500 ms with no further click, so a burst of
        // taps closes the screen once.
        birthday_back.clicks().debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                birthday_back.playAnimation()
                // Finishing waits 300 ms so birthday_back.playAnimation() runs while the screen is still up.
                birthday_back.postDelayed({ finish() }, 300)
            }.addTo(disposables)
        birthday_btn.setOnClickListener {
            BaseApplication.context.sendMTAEvent("first_gift",Pair("baby_birthday_confirm","baby_birthday_confirm"))
            // With no date chosen, today is used, built the same way onDateChanged builds it:
            // Calendar.MONTH is zero-based, hence the +1.
            if (birth.isNullOrEmpty()) {
                birth = "${Calendar.getInstance().get(Calendar.YEAR)}-${Calendar.getInstance().get(Calendar.MONTH) + 1}-${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}"
            }
            // In the logged-in branch, network or parse errors reach ErrorLogger and are only
            // printed, while a non-200 code shows the server msg as a toast.
            if (AppSession.isLogin()) {
                AppSettings.api.getUserTrialLesson(birth!!).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        if (it.code == 200) {
                            // A null cid means a web trial, opened full screen unless the lesson
                            // is landscape; otherwise the cid goes out as a local broadcast for
                            // another component to handle.
                            if (it.data.cid==null){
                                setResult(Activity.RESULT_OK)
                                startWebForResult(it.data.trialURL, fullScreen = !it.data.landscape)
                                finish()
                            }else{
                                setResult(Activity.RESULT_OK)
                                sendLocalBroadcast("com.dratavia.abc.huawei.experience", "cid" to it.data.cid)
                                finish()
                            }

                        } else {
                            toast(it.msg)
                        }
                    }, ErrorLogger).addTo(disposables)
            } else {
                // openLogin reports through a Boolean whether login succeeded; nothing further
                // happens when it did not.
                openLogin(false) {
                    if (it) {
                        showTaotaoLoading("正在处理", {
                            try {
                                // The request carries the account id and the raw birth string as
                                // query parameters.
                                val url = "$meetGiftUrl?putaoid=${AppSession.getDrataviaId()}&info=$birth"
                                val body = NetworkHelper.fetchBody(url)
                                val json = JSONObject(body)
                                if (json.getInt("code") == 200) {
                                    val data = json.getJSONObject("data")
                                    val trialURL = data.optString("trialURL", "")
                                    val landscape = data.optBoolean("landscape", false)
                                    // An empty trialURL is treated like a server error: throwing
                                    // sends it to the catch below, which toasts the message.
                                    if (trialURL.isEmpty()) {
                                        throw BasicException("数据错误，请重试")
                                    } else {
                                        openWebActivity(trialURL,landscape)
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }
                                } else {
                                    // Uses the server msg if present, else a fallback that names
                                    // the code, with -1 when code is absent.
                                    throw BasicException(json.optString("msg","服务器错误，请稍后再试(${json.optInt("code",-1)})"))
                                }
                            }catch (e:Throwable){
                                // Each failure here, whether network, JSON or BasicException, ends
                                // as a toast, and the screen stays open.
                                toast(e.chinese())
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Uses reflection to replace NumberPicker's private mSelectionDivider drawable with an orange
     * ColorDrawable. Each loop pass sets the same field, for childCount + 1 passes. Lookup and
     * access failures are printed and ignored, which leaves the default divider in place.
     */
    private fun applyDividerColor(numberPicker: NumberPicker) {
        val childCount = numberPicker.childCount
        for (i in 0..childCount) {
            try {
                //反射
                val wheelField = numberPicker::class.java.getDeclaredField("mSelectionDivider")
                wheelField.isAccessible = true
                //设置为直线颜色
                wheelField.set(numberPicker, ColorDrawable(Color.parseColor("#FF813A")))
                //立即刷新
                numberPicker.invalidate()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sizes each spinner in raw pixels, not dp: 180 wide with 40 side margins on phones, 80 wide
     * with 20 on pads.
     */
    private fun applyPickerLayout(picker: NumberPicker) {
        if (!AppSession.isPad()) {
            val params = LinearLayout.LayoutParams(180, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(40, 0, 40, 0)
            picker.layoutParams = params
        } else {
            val params = LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(20, 0, 20, 0)
            picker.layoutParams = params
        }

    }

    /**
     * DatePicker months run 0 to 11, so month 0 is stored as 1. The stored string is parsed with
     * yyyy-MM-dd, which also accepts an unpadded month and day, and DateUtils.yearsSince of that
     * date is shown followed by 岁.
     */
    override fun onDateChanged(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        //返回的月份从0开始记，神经
        birth = "$year-${month + 1}-$day"
        birthday_age.text = "${DateUtils.yearsSince(SimpleDateFormat("yyyy-MM-dd").parse(birth!!))}岁"
    }

    /**
     * Nothing to load; all setup starts in initViews.
     */
    override fun loadData() {
    }

    override fun createPresenter(): PlaybackCallback? {
        return null
    }
}

/*
 * A full-screen dialog edits the session user's English name, gender, birth date and photo.
 * onActivityCreated fills the fields from AppSession.getUser() and wires each one: the photo goes
 * through an image-select route, the birth date through a DatePickerDialog, and the name through
 * LoginInfoActivity's result. Save checks the name and sends addUser on an IO thread. On a success
 * code it copies the values into the session user, notifies listeners and dismisses. The pending
 * request is disposed with the view.
 */
package com.dratavia.abc.nhome.dialog

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.orhanobut.logger.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.bean.NotCare
import com.dratavia.abc.extensions.checkResult
import com.dratavia.abc.extensions.loadCircle
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.startActivityForResult
import com.dratavia.abc.extensions.startRouteActivityForResult
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.nlogin.info.LoginInfoActivity
import com.dratavia.abc.utils.DateUtils
import com.dratavia.module.basic.application.BaseApplication
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class UserDialog : DialogFragment() {

    /**
     * Called only after a save succeeds, before the broadcast and dismiss.
     */
    private var onChanged: (() -> Unit)? =null
  /**
   * The photo URL sent on save; it starts as the session user's photo and is replaced by each
   * image-select result.
   */
  private var photo=AppSession.getUser()?.photo?:""
  private var disposable: Disposable? = null//RxJava 消息订阅者者

    /**
     * Returns the dialog itself so the setter can be chained, e.g. UserDialog().setOnChanged { ...
     * }.
     */
    fun setOnChanged(changed: () -> Unit): UserDialog {
        onChanged = changed
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With cancel turned off, back presses and outside touches do nothing, so only the close
        // button or a successful save dismiss the dialog.
        isCancelable = false
        return inflater.inflate(R.layout.dialog_useredit, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<ImageView>(R.id.useredit_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        // Fields are filled only when a session user exists; Glide loads the photo, circle-cropped
        // with a placeholder, only when the URL is non-empty.
        AppSession.getUser()?.let { u ->
            if ((u.photo?.length ?: 0) > 0) {
                view?.findViewById<ImageView>(R.id.useredit_head)?.run {
                    Glide.with(context)
                        .applyDefaultRequestOptions(RequestOptions()
                            .placeholder(R.drawable.user_head)
                            .circleCrop())
                        .load(u.photo)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this)
                }
            }
            view?.findViewById<TextView>(R.id.useredit_name)?.text = u.eng_name
            // Gender 0 checks the boy button and any other value checks the girl button; save maps
            // the check back the same way.
            view?.findViewById<RadioGroup>(R.id.useredit_rg)?.check(if (u.gender == 0) R.id.user_boy_rb else R.id.user_girl_rb)
            view?.findViewById<TextView>(R.id.useredit_birth)?.text = SimpleDateFormat("yyyy-MM-dd").format(Date(u.birth))
        }
        requireView().findViewById<ImageView>(R.id.useredit_head).setOnClickListener {
            // The route asks for crop and upload. The result's action string becomes the new
            // photo, falling back to the session photo or empty, and the head image reloads from
            // it.
            activity?.let { ac ->

                ac.startRouteActivityForResult("image/select", "crop" to true, "upload" to true, callback = { data ->
                    photo = data.action ?: AppSession.getUser()?.photo ?: ""
                    view?.findViewById<ImageView>(R.id.useredit_head)?.loadCircle(data.action?:"")
                })
            }
        }

        view?.findViewById<TextView>(R.id.useredit_birth)?.setOnClickListener {

            val calendar = Calendar.getInstance()

            // The picker opens on the stored birth date, or on today when there is no session
            // user.
            AppSession.getUser()?.let { calendar.time = Date(it.birth) }

            // The chosen date goes back into the same calendar and is shown in the birth field,
            // which save reads as text.
            val pickerDialog = DatePickerDialog(context, 3, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)
                view?.findViewById<TextView>(R.id.useredit_birth)?.text = DateFormat.format("yyy-MM-dd", calendar)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            pickerDialog.datePicker.maxDate = System.currentTimeMillis() //日期上限为当前日期
            pickerDialog.show()
        }

        view?.findViewById<TextView>(R.id.useredit_name)?.setOnClickListener {
            val isBoy = requireView().findViewById<RadioGroup>(R.id.useredit_rg).checkedRadioButtonId == R.id.user_boy_rb
            val intentArgs = arrayOf<Pair<String, Any>>(Pair("isBoy", isBoy), Pair("step", 1), Pair("onlyOne", true), Pair("resultOk", true))
            // the name entered in LoginInfoActivity comes back in the result intent
            val activity = requireActivity()
            val intent = Intent(requireActivity(), LoginInfoActivity::class.java)
            intent.putArgs(intentArgs)
            // The callback takes the name extra from the result intent and replaces the shown name
            // only when it is not blank.
            activity.startActivityForResult(intent, null, null) { data ->
                val name = data.getStringExtra("name")
                if (!name.isBlank())
                    view?.findViewById<TextView>(R.id.useredit_name)?.text = name
            }
        }

        requireView().findViewById<TextView>(R.id.useredit_save).setOnClickListener {
            val ctx = BaseApplication.context
            ctx.sendMTAEvent("mine", Pair("baby_info_save", "baby_info_save"))
            // Going by the code, this is 0 when the boy button is checked and 1 otherwise, which
            // matches how gender is loaded above.
            val isGirl = if ((view?.findViewById<RadioGroup>(R.id.useredit_rg)?.checkedRadioButtonId == R.id.user_boy_rb)) 0 else 1

            val name = view?.findViewById<TextView>(R.id.useredit_name)?.text.toString()
            val birth = view?.findViewById<TextView>(R.id.useredit_birth)?.text.toString()
            // An empty name stops the save with a toast, and no request is sent.
            if (name.isEmpty()) {
                context?.toast("请设置英文名")
                return@setOnClickListener
            }else{
                // The request runs on the IO scheduler and delivers on the main thread; keeping
                // the subscription lets onDestroyView dispose it.
                disposable = AppSettings.api.addUser(gender = isGirl,headPortrait = photo,enName = name,birth = birth).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    Consumer<NotCare> {
                            Logger.d(AppSession.getGson().toJson(it))
                            // checkResult branches on the response code. On success, the submitted
                            // values go into the session user: birth text such as 2018-05-01 is
                            // parsed back to millis, and age comes from DateUtils.yearsSince. Then
                            // onChanged runs, the local broadcast is sent, and the dialog
                            // dismisses. Any other code shows the failure toast.
                            this@UserDialog.checkResult(it.code,null,null,onSuccess = {
                                AppSession.getUser()?.gender = isGirl
                                AppSession.getUser()?.photo = photo
                                AppSession.getUser()?.eng_name = name
                                val date = SimpleDateFormat("yyyy-MM-dd").parse(birth)
                                AppSession.getUser()?.birth = date.time
                                AppSession.getUser()?.age = DateUtils.yearsSince(date).toString()

                                onChanged?.invoke()
                                context?.sendLocalBroadcast("com.dratavia.abc.huawei.change.user")
                                dismissAllowingStateLoss()
                            },onOtherCode = {
                                toast("修改失败")
                            })
                    },
                    Consumer<Throwable> {
                        // Errors from the request stream show the same failure toast and leave the
                        // dialog open.
                        toast("修改失败")
                    }
                )

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops a late response from updating the session user or touching the destroyed
        // view.
        disposable?.dispose()
    }
}

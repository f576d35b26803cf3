/*
 * Runs the nickname step of sign-up: the user picks an English name from a grid or types one, then
 * continues or skips. On start it fetches the name lists and chooses the boy or girl list from the
 * host activity's flags. That list feeds both the NameBar index and the grouped grid adapter.
 * Tapping a grid item marks it selected, stores it as currentName and plays its audio, while
 * NameBar taps come back through invoke to scroll the grid. Continue either hands the name to the
 * host activity or posts it with gender and birthday through addUser; skip posts an empty name.
 */
package com.dratavia.abc.nlogin.info

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.groupedadapter.layoutmanger.GroupedGridLayoutManager
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseFragment
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.KidName
import com.dratavia.abc.bean.Names
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.checkResult
import com.dratavia.abc.extensions.subscribe
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.utils.DateUtils
import com.dratavia.abc.view.NameBar
import com.dratavia.module.basic.application.BaseApplication
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/**
 * Implementing (Int) -> Unit lets the fragment itself be passed to NameBar.setData as the
 * index-tap callback.
 */
class NameFragment : BaseFragment<PlaybackCallback, LoginInfoActivity>(), (Int) -> Unit {
    override fun createPresenter(): PlaybackCallback? = null
    private lateinit var adapter: NameGroupAdapter
    private var disposable: Disposable? = null
    /**
     * Holds the last successful name response; its audioPrefix is used to build audio paths, and
     * it stays null until loadKidNames succeeds.
     */
    private var kidName: KidName? = null
    /**
     * Name whose audio was played most recently; continue uses it when the edit box is blank.
     */
    private var currentName = ""
    override fun invoke(position: Int) {
        scrollToPosition(position)
    }

    fun scrollToPosition(position: Int) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val gridlayout = recyclerView.layoutManager as GridLayoutManager
        // Turns a group index into the adapter's flat item position, and an offset of 0 then puts
        // that group at the top of the grid.
        val pos = adapter.flatPosition(position)
        gridlayout.scrollToPositionWithOffset(pos, 0)
    }

    override fun initData() {
        // true loads the boy names, false the girl names
        val hadGender = (hostActivity?.onlyOne == true && hostActivity?.isBoy ==
                true) || (hostActivity?.onlyOne == false && hostActivity?.gender == 0)
        // A missing host activity makes both tests false, so the girl list is loaded; for example,
        // onlyOne false with gender 1 also loads girls.
        loadKidNames(hadGender)
    }

    override fun initViews() {
        initRecyclerView()
        // throttleFirst keeps the first tap and drops further taps within one second, so one press
        // cannot submit twice.
        requireView().findViewById<TextView>(R.id.button).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .subscribe { _ ->
                    BaseApplication.context.sendMTAEvent("sign_up_nickname_continue")
                    val name = requireView().findViewById<EditText>(R.id.editName).text.trim()
                            .toString()
                    // In the onlyOne case the name is only stored on the host before finishing,
                    // with no addUser call here.
                    if (hostActivity?.onlyOne == true) {
                        // A blank typed name falls back to currentName, which is still empty if no
                        // grid item was tapped.
                        hostActivity?.name = if (name.isNullOrBlank()) currentName else name
                        hostActivity?.finishSignUp()
                    } else {
                        updateUser(if (name.isNullOrBlank()) currentName else name)
                    }
                }.addTo(disposables)

        // Skip goes through the same addUser path with an empty name.
        requireView().findViewById<TextView>(R.id.skip).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .subscribe { _ ->
                    updateUser("")
                }.addTo(disposables)
    }


    private fun updateUser(name: String) {
        // Missing host values are sent as gender 0 and an empty birthday.
        AppSettings.api.addUser(gender = hostActivity?.gender ?: 0, headPortrait = "", enName = name,
                birth = hostActivity?.birthday ?: "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    com.orhanobut.logger.Logger.d(AppSession.getGson().toJson(it))
                    // On a success code the cached user is updated to match what was sent, a local
                    // broadcast announces the change, and sign-up finishes.
                    checkResult(it.code, null, null, onSuccess = {
                        AppSession.getUser()?.gender = hostActivity?.gender ?: 0
                        AppSession.getUser()?.eng_name = name
                        val sd = SimpleDateFormat("yyyy-MM-dd")
                        val date = sd.parse(hostActivity?.birthday ?: "")
                        AppSession.getUser()?.birth = date.time
                        AppSession.getUser()?.age = DateUtils.yearsSince(date).toString()
                        context?.sendLocalBroadcast("com.dratavia.abc.huawei.change.user")
                        hostActivity?.finishSignUp()
                    }, onOtherCode = {
                        toast("修改失败")

                    })
                }, {
                    // A request error shows the same failure toast as a non-success code.
                    toast("修改失败")
                }).addTo(disposables)
    }


    private fun initRecyclerView() {
        val context = requireContext()
        adapter = NameGroupAdapter(context, disposables, { groupPosition, childPosition, enName, cnName, holder ->
            if ((holder.itemView.tag as String) == "${groupPosition}_${childPosition}") {
                adapter.setSelectedTag("${groupPosition}_${childPosition}")
                disposable?.dispose()
                playAudio(enName ?: "")
            }
        })
        // Pads show four name columns and phones show three.
        val column = if (AppSession.isPad()) 4 else 3
        val marginStart = requireContext().dimenInt(R.dimen.pt_17)
        val marginEnd = requireContext().dimenInt(R.dimen.pt_27)
        // Width left over after the columns and both margins, e.g. 1080 − 3×300 − 50 − 80 = 50
        // pixels, is handed to the decoration for spacing.
        val horizontalPixel = (resources.displayMetrics.widthPixels) - requireContext().dimenInt(R.dimen.pt_100) * column - marginStart - marginEnd
        val decoration = GroupItemDecoration(horizontalPixel, marginStart, marginEnd, adapter = adapter)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GroupedGridLayoutManager(requireContext(), column, adapter)
        // The spacing decoration is added only on phones.
        if (!AppSession.isPad()) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(decoration)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun loadKidNames(hadGender: Boolean) {
        AppSettings.api.getKidNames().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(requireContext(), disposables, {
            checkResult(it.code, null, "获取失败，请重试", onSuccess = {
                this@NameFragment.kidName = it
                showNames(if (hadGender) {
                    it.boy
                } else {
                    it.girl
                })
                adapter.setNameGroups(if (hadGender) {
                    it.boy
                } else {
                    it.girl
                })
            }, onOtherCode = {})
        }, {})
    }

    private fun showNames(it: List<Names>?) {
        // A null list leaves the NameBar unchanged.
        if (it != null) {
            val list = ArrayList<String>()
            it.forEach {
                list.add(it.name)
            }
            requireView().findViewById<NameBar>(R.id.nameBar).setData(list, this@NameFragment)
        }
    }

    private fun playAudio(name: String) {
        currentName = name
        // The audio path is audioPrefix + lowercased name + ".mp3", so prefix "p" and "Amy" give
        // "pamy.mp3".
        AudioPlayer2.getInstance().playWithCache("${kidName?.audioPrefix}${name.toLowerCase()}.mp3", false, null)
    }

}

/*
 * Base for fragments typed by their host's marker and a view model. onCreateView inflates the
 * layout and renews the coroutine scope if an earlier view cancelled it. onActivityCreated binds
 * the host and view model, registers an optional local receiver and posts initView. onDestroyView
 * unregisters the receiver and cancels the scope. Intents received or forwarded from the activity
 * pass on to child BaseFragments, and withArgs sets arguments in a chain.
 */
package com.dratavia.module.basic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.module.basic.dialog.DialogManager
import com.dratavia.module.basic.extension.putArgs
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

abstract class BaseFragment<A : BasicMarker, VM : BaseViewModel> : Fragment(), CoroutineScope {

    open lateinit var viewModel: VM

    /**
     * Set in onActivityCreated; null before then.
     */
    open var parentActivity: A? = null

    private var scope = MainScope()

    var pageTag = ""

    val dialogManager = DialogManager(this)

    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onReceiveIntent(intent)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parentActivity = activity as? A
        viewModel = createViewModel()
        // initView is posted to the view and skipped if the activity is finishing by the time it
        // runs.
        view?.post(object : Runnable {
            override fun run() {
                if (activity?.isFinishing == false) {
                    initView()
                }
            }
        })
        //让点击事件传递不到下一层
        view?.isFocusable = true
        view?.isClickable = true

        // Registration happens only when actions are listed, and onDestroyView repeats this test
        // before unregistering.
        if (getReceiverActions()?.isNotEmpty() == true) {
            context?.let { context ->
                LocalBroadcastManager.getInstance(context).also { manager ->
                    val filter = IntentFilter().also { f ->
                        getReceiverActions()?.forEach {
                            f.addAction(it)
                        }
                    }
                    manager.registerReceiver(localReceiver, filter)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!scope.isActive) {
            scope = MainScope()
        }
        // With a null parent, the layout root's own layout params are not applied from a
        // container.
        return inflater.inflate(getLayoutId(), null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (getReceiverActions()?.isNotEmpty() == true) {
            context?.let {
                LocalBroadcastManager.getInstance(it).apply {
                    unregisterReceiver(localReceiver)
                }
            }
        }
        try {
            // The scope is cancelled here and recreated in onCreateView, so it serves one view
            // lifetime at a time.
            cancel()
        } catch (throwable: Throwable) {

        }
    }

    /**
     * Passes the intent to child fragments that extend BaseFragment, so nested fragments receive
     * what the activity forwards.
     */
    open fun onReceiveIntent(intent: Intent?) {
        childFragmentManager.fragments.forEach {
            if (it is BaseFragment<*,*>) {
                it.onReceiveIntent(intent)
            }
        }
    }

    /**
     * Hook for subclasses; by default every code and argument is ignored.
     */
    open fun onEvent(code: Int, vararg args: Pair<String, *>?) {
        //default implementation
    }

    abstract fun initView()

    abstract fun getLayoutId(): Int

    open fun getReceiverActions(): Array<String>? = null

    abstract fun createViewModel(): VM

    /**
     * Replaces any existing arguments with a new bundle of the given pairs and returns this
     * fragment, e.g. fragment.withArgs("id" to 3).
     */
    open fun withArgs(vararg args: Pair<String, *>): BaseFragment<*,*> {
        arguments = Bundle().putArgs(*args)
        return this
    }

    /**
     * Same as withArgs, for callers that already hold the pairs as an array.
     */
    open fun withArgsArray(args: Array<out Pair<String, *>>): BaseFragment<*,*> {
        arguments = Bundle().putArgs(*args)
        return this
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}

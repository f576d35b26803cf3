/*
 * Stores the callbacks for one started operation. onSuccess is fixed at construction, while
 * onProgress and onFinish can be replaced through setters that return the same holder, so calls
 * can be chained. The notify methods only run whatever callback is stored at that moment; onStart
 * and onDenied stay as their no-op defaults here.
 */
package com.dratavia.abc.extensions

class CallbackHolder<T>(val onSuccess:(T)->Unit) {
    private var onStart:()->Unit = {}
    private var onProgress:(T,Int)->Unit = { _, _ -> }
    private var onFinish:()->Unit = {}
    private var onDenied:(List<String>)->Unit = {}
    fun setOnFinish(callback:()->Unit):CallbackHolder<T> {
        this.onFinish = callback
        return this
    }

    /** Runs when the started screen returns without a result (cancelled). */
    fun onReturn(callback:()->Unit):CallbackHolder<T> = setOnFinish(callback)

    fun setOnProgress(callback:(T,Int)->Unit):CallbackHolder<T> {
        this.onProgress = callback
        return this
    }

    fun notifyDenied(deniedStates:List<String>){
        onDenied(deniedStates)
    }


    fun notifyProgress(info:T,progress:Int){
        onProgress(info,progress)
    }

    fun notifyStart(){
        onStart()
    }

    fun notifyFinish(){
        onFinish()
    }

}

/*
 * Callback that receives the login and new-member flags together.
 */
package com.dratavia.module.basic

interface FlagListener {

    fun onStateChanged(isLogin: Boolean, isNewMember: Boolean)
}

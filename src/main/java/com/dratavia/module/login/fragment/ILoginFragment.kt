package com.dratavia.module.login.fragment

/**
 * A page shown inside LoginFragment; the page on top decides whether the privacy group and the
 * one-key login button are shown.
 */
interface ILoginFragment {
    fun isPrivacyGroupVisible(): Boolean
}

/*
 * Login flags plus a banner URL that may be null.
 */
package com.dratavia.module.login.bean

data class LoginControl( val isAudit: Boolean, val signPageBannerUrl: String?)

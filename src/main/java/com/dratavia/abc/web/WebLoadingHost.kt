package com.dratavia.abc.web

/**
 * The host of WebFragment (X5WebActivity, the home MainActivity) as the fragment casts it for its
 * loading view and back button.
 */
typealias WebLoadingHost = X5WebView

/**
 * The home MainActivity implements this to host web pages.
 */
typealias WebPageCallback = X5WebView

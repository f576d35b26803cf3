/*
 * Extension functions that set up a window's system bars. setTranslucent draws content behind
 * transparent status and navigation bars. setFullScreen hides the bars and lets content extend
 * into the display cutout. applyStatusBarStyle chooses between the two from page flags, then
 * applies colours, dark status-bar icons and navigation hiding. Before M, dark icons go through
 * private reflection helpers that do nothing when the vendor class, field or method is absent.
 * setFullScreen posts a cutout check through isCutoutOnRight, which reads the decor view's insets.
 */
@file:JvmName("WindowExtensionsKt")

package com.dratavia.module.basic.extension

import android.graphics.Color
import android.os.Build
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * 窗口与状态栏相关工具。
 */
fun Window.setTranslucent() {
    // 透明状态栏与导航栏，沉浸式体验。

    addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    // The translucent flag is added for older releases. On Lollipop and later it is cleared again,
    // because while it is set statusBarColor has no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Plain assignment replaces any visibility flags already set on the decor view. The layout
        // flags let content extend under the status bar with stable insets.
        decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        // Bar colours are drawn only when the window owns the system bar backgrounds.
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = Color.TRANSPARENT
        navigationBarColor = Color.TRANSPARENT
    }
}

fun Window.setFullScreen() {
    // 隐藏状态栏与导航栏并兼容刘海屏。

    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

    // Changes to this attributes object reach the window when it is assigned back through
    // this.attributes below.
    val attributes = attributes
    attributes.systemUiVisibility = attributes.systemUiVisibility or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    // From Android P, SHORT_EDGES lets the fullscreen layout extend into a cutout on the short
    // edges of the screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    this.attributes = attributes

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Cutout insets can be read only after the decor view is attached, so the check is posted.
        // If the cutout is reported on the right, the mode goes back to DEFAULT.
        decorView.post {
            if (isCutoutOnRight()) {
                val layoutParams = this.attributes
                layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                this.attributes = layoutParams
            }
        }
    }
}

fun Window.applyStatusBarStyle(
    translucentStatusBar: Boolean,
    statusBarColor: Int,
    navigationBarColor: Int,
    darkStatusBarText: Boolean,
    fullScreen: Boolean,
    hideNavigationBar: Boolean
) {
    // 按页面需求动态调整状态栏与导航栏表现。

    if (fullScreen) {
        // Fullscreen returns early, so colours, icon style and navigation hiding are not applied.
        setFullScreen()
        return
    }
    if (translucentStatusBar) {
        setTranslucent()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // This runs after setTranslucent, so the given colours replace the transparent ones it
        // set.
        this.statusBarColor = statusBarColor
        this.navigationBarColor = navigationBarColor
    }
    if (darkStatusBarText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // OR-ing keeps the layout flags that setTranslucent put on the decor view.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Before M there is no platform flag, so the manufacturer name picks a reflection
            // helper. Any other manufacturer gets no dark icons.
            when (Build.MANUFACTURER.toLowerCase()) {
                "meizu" -> setMeizuStatusBarDarkIcon(true)
                "xiaomi" -> setMiuiStatusBarDarkMode(true)
            }
        }
    }
    if (hideNavigationBar) {
        val attributes = attributes
        attributes.systemUiVisibility = attributes.systemUiVisibility or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        this.attributes = attributes
    }
}

private fun Window.setMiuiStatusBarDarkMode(dark: Boolean) {
    try {
        // Passing the flag as the second argument, and either the flag or 0 as the first, sets or
        // clears it. Any missing class, field or method lands in the catch and leaves the window
        // unchanged.
        val clazz = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
        val field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
        val darkModeFlag = field.getInt(clazz)
        val method = javaClass.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        if (dark) {
            method.invoke(this, darkModeFlag, darkModeFlag)
        } else {
            method.invoke(this, 0, darkModeFlag)
        }
    } catch (_: Throwable) {
        // Not MIUI.
    }
}

private fun Window.setMeizuStatusBarDarkIcon(dark: Boolean) {
    try {
        // A hidden int field of the layout params gets a bit set or cleared by reflection.
        // Assigning attributes back makes the window pick up the change.
        val layoutParams = attributes
        val darkFlag = WindowManager.LayoutParams::class.java
            .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
        val meizuFlags = WindowManager.LayoutParams::class.java
            .getDeclaredField("meizuFlags")
        darkFlag.isAccessible = true
        meizuFlags.isAccessible = true

        // The flag field is static, so it is read with a null receiver.
        val bit = darkFlag.getInt(null)
        var value = meizuFlags.getInt(layoutParams)
        value = if (dark) {
            value or bit
        } else {
            value and bit.inv()
        }
        meizuFlags.setInt(layoutParams, value)
        attributes = layoutParams
    } catch (_: Throwable) {
        // Not Meizu.
    }
}

/**
 * Returns false below P, when insets or the cutout are null, and on any exception.
 */
fun Window.isCutoutOnRight(): Boolean {
    // 判断刘海是否在右侧或上侧。

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
            val cutout = decorView.rootWindowInsets?.displayCutout
            if (cutout != null) {
                val list = cutout.boundingRects
                if (list != null) {
                    val rotation = windowManager.defaultDisplay.rotation
                    // Only the first bounding rect is checked. At ROTATION_90 it tests whether the
                    // rect lies in the upper half. Otherwise it tests whether its centre is right
                    // of the midpoint: width 1080 and centreX 600 give 600 > 540, which is true.
                    if (rotation == Surface.ROTATION_90) {
                        return list[0].centerY() < decorView.resources.displayMetrics.heightPixels / 2
                    }
                    return list[0].centerX() > decorView.resources.displayMetrics.widthPixels / 2
                }
            }
        } catch (_: Throwable) {
            // no-op
        }
    }
    return false
}

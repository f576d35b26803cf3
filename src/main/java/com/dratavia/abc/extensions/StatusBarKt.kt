/*
 * Configures the window's status bar: its background (transparent, white or hidden), whether
 * content is laid out beneath it, and whether its icons are drawn dark for light backgrounds.
 * style maps an integer preset onto statusModel and statusTextModel. statusTextModel uses the
 * platform light-status-bar flag from API 23; below that it falls back to vendor window fields
 * reached through reflection. Both reflective helpers swallow every Throwable, so on devices that
 * lack those fields nothing changes.
 */
package com.dratavia.abc.extensions

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Reads the dark-mode flag constant from the vendor LayoutParams class and passes it to
 * setExtraFlags as the mask; the value argument is the flag to set it or 0 to clear it.
 */
private fun Window.setMiuiStatusBarDarkMode(darkText: Boolean) {
    try {
        val clazzParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
        val darkModeFlagField = clazzParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
        val darkModeFlag = darkModeFlagField.getInt(clazzParams);
        val extraFlagField = javaClass.getMethod("setExtraFlags",
            Int::class.java, Int::class.java)
        if (darkText) {
            extraFlagField.invoke(this,darkModeFlag , darkModeFlag)
        } else {
            extraFlagField.invoke(this,0 , darkModeFlag)
        }
    } catch (e: Throwable) {
        //ignore
    }
}

/**
 * Reads the dark-icon bit and the current vendor flag field through reflection, sets or clears
 * that one bit, then assigns attributes back so the window applies the changed params.
 */
private fun Window.setMeizuStatusBarDarkMode(darkText: Boolean) {
    try {
        val wlp = attributes
        val darkFlag = WindowManager.LayoutParams::class.java
            .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
        val meizuFlags = WindowManager.LayoutParams::class.java
            .getDeclaredField("meizuFlags")
        darkFlag.isAccessible = true
        meizuFlags.isAccessible = true
        val bit = darkFlag.getInt(null)
        var value = meizuFlags.getInt(wlp)
        if (darkText) {
            value = value or bit
        } else {
            value = value and bit.inv()
        }
        meizuFlags.setInt(wlp, value)
        attributes = wlp
    } catch (e: Throwable) {
        // ignore
    }
}

fun Window.statusTextModel(darkText: Boolean, isTransparentStatusBar: Boolean = false):Window {
    if(darkText){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigning systemUiVisibility replaces all earlier flags, so the non-transparent case
            // drops the layout flags that statusModel may have set.
            decorView.systemUiVisibility = if (isTransparentStatusBar)
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }else {
            // 低版本只能通过厂商私有接口切换状态栏字体颜色
            when (Build.MANUFACTURER.toLowerCase()) {
                "xiaomi" -> setMiuiStatusBarDarkMode(darkText)
                "meizu" -> setMeizuStatusBarDarkMode(darkText)
                else -> {
                }
            }
        }
    } else{
        // Without LIGHT_STATUS_BAR the icons are drawn light, and the two layout flags keep
        // content extending under the status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
    return this
}

fun Window.statusModel():Window {
    // On KitKat only the translucent flag applies; from Lollipop that flag is cleared again and
    // the window draws a transparent bar background itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setStatusBarColor(Color.TRANSPARENT)
        }
    }
    return this
}

fun Window.style(context: Context, style: Int){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        when (style) {
            // Style 0, and any value outside 0 to 5, leaves the window unchanged.
            0 -> {

            }
            1 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    setStatusBarColor(Color.WHITE)
                    // A solid white bar with dark icons; content is not drawn under it.
                    statusTextModel(true, false)
                }
            }
            2 -> {
                statusModel()
                // Order matters: statusTextModel overwrites the visibility flags that statusModel
                // set, and it keeps the layout flags only because isTransparentStatusBar is true.
                statusTextModel(true, true)
            }
            3 -> {
                //隐藏状态栏
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            4 -> {
                //fullscreen
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Hides the status bar and also requests a translucent status bar.
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            5 -> {
                statusModel()
            }
        }
    }
}



fun Window.setKeepScreenOn(keepScreenOn:Boolean) {
    if (keepScreenOn) {
        addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

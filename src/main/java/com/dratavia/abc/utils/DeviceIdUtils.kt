/*
 * Builds a device identifier from the Android ID, the build serial and a UUID derived from build
 * fields. The pieces are joined with "|", hashed with SHA-1 and written as uppercase hex. If no
 * piece is available or hashing yields nothing, a fresh random UUID without dashes is returned,
 * and it differs on every call. Separate helpers return MD5 digests of an IMEI read by reflection
 * and of the Android ID.
 */
package com.dratavia.abc.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.blankj.utilcode.util.DeviceUtils
import com.dratavia.abc.extensions.md5
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object DeviceIdUtils {

    /**
     * Empty pieces are skipped. With no serial, the input is "androidId|uuid".
     */
    fun getDeviceId(): String = StringBuilder().apply {
        val androidId = DeviceUtils.getAndroidID()
        if (androidId != null && androidId.isNotEmpty()) {
            append(androidId)
            append("|")
        }
        val serial = getSerialNumber()
        if (serial.isNotEmpty() && serial.isNotBlank()) {
            append(serial)
            append("|")
        }
        val uuid = getUuid()
        if (uuid.isNotEmpty() && uuid.isNotBlank()) {
            append(uuid)
        }

    }.takeIf { it.isNotEmpty() }?.toString()?.let {
        try {
            // If SHA-1 fails, sha1 returns an empty array, byte2Hex gives "", and the takeIf below
            // switches to the random UUID.
            byte2Hex(sha1(it))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }?.takeIf { it.isNotEmpty() }
        ?: UUID.randomUUID().toString().replace("-", "")

    private fun getSerialNumber(): String = try {
        Build.SERIAL
    } catch (e: Exception) {
        e.printStackTrace();
        ""
    }

    private fun getUuid(): String {
        try {
            // A fixed prefix followed by one digit per build field, each field's length mod 10.
            // The String on the left makes every + a concatenation.
            val dev = "20180409" +

                Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 + Build.HARDWARE.length % 10 + Build.ID.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.SERIAL.length % 10

            // The same build fields and serial always produce the same UUID, so this piece is
            // stable per device.
            return UUID(dev.hashCode().toLong(), Build.SERIAL.hashCode().toLong()).toString()

        } catch (exception: Exception) {
            exception.printStackTrace()
            return ""
        }
    }

    private fun sha1(data: String): ByteArray = try {
        MessageDigest.getInstance("SHA1").apply {
            reset()
            update(data.toByteArray())
        }.digest()
    } catch (e: Exception) {
        e.printStackTrace()
        "".toByteArray()
    }

    private fun byte2Hex(bytes: ByteArray): String = with(StringBuilder()) {
        bytes.forEach {
            run {
                // Masks the signed byte to 0..255 and pads to two digits: -1 becomes "ff", 5
                // becomes "05".
                val hex = Integer.toHexString(0xFF and it.toInt())
                if (hex.length == 1) {
                    append('0')
                }
                append(hex)
            }
        }
        toString().toUpperCase(Locale.CHINA)
    }

    @SuppressLint("MissingPermission")
    fun getImei(context: Context): String {
        var imei = ""
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            var imei1: String?
            var imei2: String?

            val tmClass: Class<*> = telephonyManager.javaClass
            // Calls getImei(int) by reflection for SIM slots 0 and 1. A null result fails the
            // String cast, and the catch leaves imei empty.
            val getImei = tmClass.getMethod("getImei", Int::class.javaObjectType)
            imei1 = getImei.invoke(telephonyManager, 0) as String
            imei2 = getImei.invoke(telephonyManager, 1) as String

            // Uses slot 0 if slot 1 is empty. If both are present, the lexicographically smaller
            // one wins, so the choice doesn't depend on slot order. If only slot 0 is empty, imei
            // stays empty.
            if (TextUtils.isEmpty(imei2)) {
                imei = imei1
            } else if (!TextUtils.isEmpty(imei1)) {
                imei = if (imei1!!.compareTo(imei2!!) <= 0) {
                    imei1
                } else {
                    imei2
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The result is hashed even when empty, so callers always get a digest string.
        return imei.md5()
    }

    fun getAndroidId(context: Context): String {
        return Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID).md5();
    }

}

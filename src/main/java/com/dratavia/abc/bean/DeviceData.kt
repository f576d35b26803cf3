/*
 * Wraps a read-only list of Device records under the deviceVOS field.
 */
package com.dratavia.abc.bean

data class DeviceData(
    val deviceVOS: List<Device>
)

/*
 * Flattens a DeviceInfo into ContentValues with one entry per field, keyed by the field's name.
 */
package com.miui.circulate.device.api

import android.content.ContentValues

fun DeviceInfo.toContentValues(): ContentValues {
    val values = ContentValues()
    values.put("id", id)
    values.put("category", category)
    values.put("deviceType", deviceType)
    // Nullable text fields become "" rather than null, so each of these keys holds a String.
    values.put("title", title ?: "")
    values.put("subtitle", subtitle ?: "")
    // Icon, battery and pinIcon are stored as their asString() text, or "" when absent.
    values.put("icon", icon?.asString() ?: "")
    values.put("state", state)
    values.put("accountId", accountId ?: "")
    values.put("mac", mac ?: "")
    values.put("battery", battery?.asString() ?: "")
    values.put("ssid", ssid ?: "")
    values.put("privateData", privateData ?: "")
    values.put("updateTime", updateTime)
    values.put("priority", priority)
    values.put("pinTime", pinTime)
    values.put("pinIcon", pinIcon?.asString() ?: "")
    return values
}

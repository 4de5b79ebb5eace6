/*
 * Formats epoch milliseconds as a 12-hour clock time with AM/PM, using the device's default locale
 * and time zone.
 */
package com.galtavik.opentokdemo.presentation.util

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    fun fromMillisToTimeString(milliseconds: Long): String {
        val dateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        return dateFormat.format(milliseconds)
    }
}

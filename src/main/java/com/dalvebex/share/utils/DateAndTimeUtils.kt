/*
 * Formats a Date as yyyy-MM-dd HH:mm:ss in UTC.
 */
package com.dalvebex.share.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateAndTimeUtils {

    companion object{

        fun printDateWithServerFormat(date: Date): String {
            // Each call builds a new formatter because SimpleDateFormat is not thread-safe, and
            // Locale.US keeps the digits ASCII.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(date)
        }
    }
}

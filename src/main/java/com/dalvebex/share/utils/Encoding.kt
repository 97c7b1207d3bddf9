/*
 * Converts bytes to Base64 text and back, using NO_WRAP on both sides so the text stays on one
 * line.
 */
package com.dalvebex.share.utils

import android.util.Base64

object Encoding {

    fun byteArrayToString(byteArray: ByteArray): String {
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    fun stringToByteArray(string: String): ByteArray {
        return Base64.decode(string, Base64.NO_WRAP)
    }

}

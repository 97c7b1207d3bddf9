package com.dalvebex.share.utils.compat

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtilsCompat {

    fun checkPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun checkPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { checkPermission(context, it) }
}

@file:JvmName("UIMessageKt")

package com.dalvebex.share.utils

import android.content.Context
import android.util.TypedValue

/** Resolves a [UIMessage] into a string that can be displayed to the user. */
fun Context.getLocalizedUIMessage(message: UIMessage): String {
  val resolvedArgs = message.args.map { if (it is UIMessage) getLocalizedUIMessage(it) else it }
  return getString(message.resId, *resolvedArgs.toTypedArray())
}

@JvmName("localizedUIMessage")
fun getLocalizedUIMessage(context: Context, message: UIMessage): String =
  context.getLocalizedUIMessage(message)

fun Context.getColorFromAttr(
  attrColor: Int,
  typedValue: TypedValue = TypedValue(),
  resolveRefs: Boolean = true
): Int {
  theme.resolveAttribute(attrColor, typedValue, resolveRefs)
  return typedValue.data
}

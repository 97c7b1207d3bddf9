/*
 * Holds a string resource id plus format arguments and resolves them against a Context into
 * display text, including messages passed in as arguments. The file also reads colors from theme
 * attributes.
 */
package com.dalvebex.share.utils

import android.content.Context
import android.util.TypedValue

/**
 * Class that encapsulates a message displayed to the user.
 *
 * May need to store some context to resolve the progress_message down the road (ex: the file size,
 * percentage, etc.). Pass the arguments as varargs.
 */
class UIMessage(
  val resId: Int,
  vararg val args: Any?
) {

  override fun toString(): String {
    val stringBuilder = StringBuilder()
    args.forEach { eachArg ->
      stringBuilder.append("$eachArg, ")
    }
    return stringBuilder.append("]").toString()
  }

  /**
   * Equality and the hash use only resId, so two messages with different arguments compare equal.
   */
  override fun equals(other: Any?): Boolean {
    return other is UIMessage && other.resId == resId
  }

  override fun hashCode(): Int {
    return resId
  }
}

/** Resolves a [UIMessage] into a string that can be displayed to the user. */
fun Context.getLocalizedUIMessage(message: UIMessage): String {
  // Nested UIMessage arguments are resolved first, recursively, so the format string receives
  // plain strings for them.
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
  // Fills typedValue from the current theme. With resolveRefs true, references are followed to
  // their final value before data is read.
  theme.resolveAttribute(attrColor, typedValue, resolveRefs)
  return typedValue.data
}

package com.dalvebex.share.utils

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

  override fun equals(other: Any?): Boolean {
    return other is UIMessage && other.resId == resId
  }

  override fun hashCode(): Int {
    return resId
  }
}

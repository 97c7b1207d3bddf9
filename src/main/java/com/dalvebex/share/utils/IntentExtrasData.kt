/*
 * Carries share data of one of two kinds, a list of file pairs or a single text, tagged with its
 * action.
 */
package com.dalvebex.share.utils

sealed class IntentExtrasData(open val action: String) {
    data class IntentExtrasSend(override val action: String, val files: List<Pair<String, Long>>) : IntentExtrasData(action)
    data class IntentExtrasTextSend(override val action: String, val text: String) : IntentExtrasData(action)
}

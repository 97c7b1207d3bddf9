/*
 * States of background work; only Done carries a result.
 */
package com.dalvebex.share.bgworker

sealed class WorkState<V> {
    class Working<V>: WorkState<V>()
    data class Done<V: Any>(val result: V): WorkState<V>()
}

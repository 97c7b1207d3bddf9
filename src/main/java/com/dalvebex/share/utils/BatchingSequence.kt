/*
 * Splits a sequence into lists of at most batchSize items, each taken in turn from one shared
 * source iterator. Five items with batchSize 2 give [a, b], [c, d], [e], and a batchSize of zero
 * or less gives no batches.
 */
package com.dalvebex.share.utils

internal class BatchingSequence<T>(
        val source: Sequence<T>,
        val batchSize: Int
) : Sequence<List<T>> {

    override fun iterator(): Iterator<List<T>> = object : AbstractIterator<List<T>>() {
        val iterate =
                if (batchSize > 0) source.iterator()
                else emptyList<T>().iterator()

        override fun computeNext() {
            if (iterate.hasNext()) setNext(iterate.asSequence().take(batchSize).toList())
            else done()
        }
    }
}

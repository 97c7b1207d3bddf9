package com.dalvebex.share.utils

/**
 * Removes elements matching [discriminantFunc].
 *
 * A discriminant function returning `true` identifies an item as an one that should be removed.
 */
inline fun <T> MutableList<T>.removeWithDiscrimination(discriminantFunc: (item: T) -> Boolean) {
  val iterator = iterator()

  while (iterator.hasNext()) {
    val next = iterator.next()

    if (discriminantFunc(next)) {
      iterator.remove()
    }
  }
}

/**
 * Finds the index of an item that matches the discriminant rule.
 *
 * The search starts at [lastKnownPosition] and moves outward, checking below and above it in turn.
 * Returns -1 if no item matches.
 */
inline fun <T> List<T>.findFromPosition(
  lastKnownPosition: Int,
  discriminantFunc: (item: T) -> Boolean
): Int {
  if (isEmpty()) return -1
  val index = lastKnownPosition.coerceAtMost(size - 1)

  if (discriminantFunc(get(index))) {
    return index
  }

  val listSize = size
  var reachedAboveBounds = false
  var reachedBelowBounds = false
  for (i in 1..Int.MAX_VALUE) {
    val belowIndex = index - i

    if (belowIndex < 0) {
      reachedBelowBounds = true
    } else if (discriminantFunc(get(belowIndex))) {
      return belowIndex
    }

    val aboveIndex = index + i

    if (aboveIndex >= listSize) {
      reachedAboveBounds = true
    } else if (discriminantFunc(get(aboveIndex))) {
      return aboveIndex
    }

    if (reachedAboveBounds && reachedBelowBounds) {
      break
    }
  }

  return -1
}

inline fun <T> MutableList<T>.addWhere(item: T, conditionFn: T.() -> Boolean): Int {
  var idx = indexOfFirst(conditionFn)

  if (idx >= 0) {
    add(idx, item)
  } else {
    idx = size
    add(item)
  }

  return idx
}

/**
 * Create a sequence that returns a batch (list) of 'n' items
 * @param n The number of items to return instead of one item at a time
 */
fun <T> Sequence<T>.batch(n: Int): Sequence<List<T>> {
  return BatchingSequence(this, n)
}

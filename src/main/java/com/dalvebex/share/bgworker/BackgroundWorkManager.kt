/*
 * Starts background work for a request and stores each finished result under the runtime class of
 * its params. It hands results to the listener whenever one is set, and a result that finishes
 * with no listener waits until one is assigned.
 */
package com.dalvebex.share.bgworker

abstract class BackgroundWorkManager<I : Any, O : Any> {
    abstract fun createWorkerFromParams(params: I, flushResults: (O) -> Unit): BackgroundWorker<*>
    /**
     * Keyed by params class, so requests of the same class share one slot.
     */
    private val state = mutableMapOf<Class<out I>, WorkState<O>>()
    abstract val runner: WorkRunner

    var listener: ((O) -> Unit)? = null
        set(newListener) {
            if (newListener != null) {
                // Iterate over a copy, since finished entries are removed while delivering them
                state.keys.toList().forEach {
                    val workState = state[it]
                    if (workState is WorkState.Done) {
                        state.remove(it)
                        newListener(workState.result)
                    }
                }
            }
            field = newListener
        }

    fun submitRequest(params: I) {
        val paramType = params::class.java
        // A new submission is ignored while a result for that class is still stored.
        if (state[paramType] == null) {
            val worker = createWorkerFromParams(params) { result ->
                state[paramType] = WorkState.Done(result)
                // Assigning the listener to itself runs the setter, which delivers and removes
                // every Done entry.
                listener = listener
            }
            runner.workInBackground(worker)
        }
    }
}

/*
 * Turns a ChannelFlow's capacity and overflow settings into a channel, starts a producer coroutine
 * on it that runs the flow's produce lambda, and streams the produced elements to a collector
 * through ChannelOps.emitAll. A second extension registers a callback for an activity that is
 * bound to a producer, then hands that producer to ChannelOps.awaitClose.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.ContinuationInterceptor

suspend fun <T> CoroutineScope.collectChannelFlow(
    collector: FlowCollector<T>,
    ownerFlow: ChannelFlow<*>
) {
    val context = ownerFlow.context
    var capacity = ownerFlow.capacity
    // An optional channel falls back to the default buffered capacity
    if (capacity == -3) {
        capacity = -2
    }
    val onBufferOverflow = ownerFlow.onBufferOverflow
    val suspendLambda = ChannelFlowProduceLambda(ownerFlow, null)

    // -1 is a conflated channel, -2 a buffered one with the default capacity
    val channel = when (capacity) {
        -1 -> {
            // A conflated channel accepts only SUSPEND, so any other overflow policy throws
            // IllegalArgumentException here.
            require(onBufferOverflow == BufferOverflow.SUSPEND) { "CONFLATED capacity cannot be used with non-default onBufferOverflow" }
            OverflowChannel(1, BufferOverflow.DROP_OLDEST)
        }
        -2 -> if (onBufferOverflow == BufferOverflow.SUSPEND) {
            CapacityChannel(ChannelConstants.defaultCapacity)
        } else {
            // A non-SUSPEND policy makes a one-slot overflow channel; for example, DROP_LATEST
            // gives OverflowChannel(1, DROP_LATEST).
            OverflowChannel(1, onBufferOverflow)
        }
        0 -> if (onBufferOverflow == BufferOverflow.SUSPEND) {
            CapacityChannel(0)
        } else {
            OverflowChannel(1, onBufferOverflow)
        }
        // This capacity ignores onBufferOverflow.
        Int.MAX_VALUE -> CapacityChannel(Int.MAX_VALUE)
        else -> if (onBufferOverflow == BufferOverflow.SUSPEND) {
            CapacityChannel(capacity)
        } else {
            OverflowChannel(capacity, onBufferOverflow)
        }
    }

    val mergedContext = CoroutineContexts.mergeContexts(this.coroutineContext, context, true)
    val defaultCtx = Dispatchers.Default
    // Dispatchers.Default is added only when the merged context is not already Default and has no
    // interceptor; otherwise the merged context is used unchanged.
    val contextToUse = if (mergedContext != defaultCtx && mergedContext.get(ContinuationInterceptor.Key) == null) {
        mergedContext.plus(defaultCtx)
    } else {
        mergedContext
    }

    val producer = ProducerCoroutine(contextToUse, channel)
    // ATOMIC start means the producer cannot be cancelled before its lambda begins running.
    producer.start(CoroutineStart.ATOMIC, producer, suspendLambda)
    ChannelOps.emitAll(collector, producer, true)
}

suspend fun ActivityLauncher.awaitCallback(activity: Activity, producer: ProducerCoroutine<Any?>) {
    val callback = CallbackLambda(1, producer)
    // The callback is registered before awaiting so that the producer it wraps can receive
    // results.
    this.registry.register(activity, ContractRequest(), callback)
    val suspendCallback = SuspendCallback(this, callback)
    ChannelOps.awaitClose(producer, suspendCallback)
}

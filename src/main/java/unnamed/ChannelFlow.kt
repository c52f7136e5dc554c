/*
 * Turns callback-style results into a flow: a ProducerCoroutine runs a ChannelFlow's collectTo
 * against its own channel, and closes that channel when it completes or is cancelled. Activity
 * results are stored as per-activity callbacks in a ResultRegistry. CallbackLambda pushes each
 * result into the producer without suspending, and SuspendCallback's lambda later removes the
 * registration.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import kotlin.coroutines.*
import kotlin.jvm.internal.Lambda

abstract class ChannelFlow<T>(val context: CoroutineContext, val capacity: Int, val onBufferOverflow: BufferOverflow) {
    abstract suspend fun collectTo(producer: ProducerCoroutine<Any?>)
}

fun ChannelFlowProduceLambda(flow: ChannelFlow<*>, completion: Continuation<Unit>?): suspend ProducerCoroutine<Any?>.() -> Unit =
    { flow.collectTo(this) }

class CapacityChannel(capacity: Int) : Channel<Any?> by Channel(capacity)

class OverflowChannel(capacity: Int, onBufferOverflow: BufferOverflow) : Channel<Any?> by Channel(capacity, onBufferOverflow)

object ChannelConstants { const val defaultCapacity = 64 }

object CoroutineContexts {
    fun mergeContexts(original: CoroutineContext, appended: CoroutineContext, isNewCoroutine: Boolean) = original + appended
}

@OptIn(InternalCoroutinesApi::class)
class ProducerCoroutine<E>(context: CoroutineContext, override val channel: Channel<E>) :
    AbstractCoroutine<Unit>(context, true, true), ProducerScope<E>, Channel<E> by channel {
    /**
     * A normal finish closes the channel with no cause, so receivers end quietly. Cancellation
     * passes the cause on, so receivers see the failure.
     */
    override fun onCompleted(value: Unit) { channel.close() }
    override fun onCancelled(cause: Throwable, handled: Boolean) { channel.close(cause) }
    /**
     * The channel is cancelled before the coroutine, which drops buffered elements and fails any
     * suspended senders.
     */
    override fun cancel(cause: CancellationException?) { channel.cancel(cause); super<AbstractCoroutine>.cancel(cause) }
}

object ChannelOps {
    /**
     * With consume true, the channel is cancelled when collection ends and the flow may be
     * collected once. Otherwise the channel stays open and each element reaches only one of
     * several collectors.
     */
    suspend fun emitAll(collector: FlowCollector<*>, channel: ReceiveChannel<Any?>, consume: Boolean) =
        (collector as FlowCollector<Any?>).emitAll(if (consume) channel.consumeAsFlow() else channel.receiveAsFlow())

    suspend fun awaitClose(producer: ProducerScope<*>, block: () -> Unit) = producer.awaitClose(block)
}

class ActivityLauncher { val registry = ResultRegistry() }

class ResultRegistry {
    val callbacks = HashMap<Activity, (Any?) -> Unit>()

    /**
     * Each activity keeps one callback, so registering again replaces the earlier one. The request
     * is ignored.
     */
    fun register(activity: Activity, request: ContractRequest, callback: (Any?) -> Unit) { callbacks[activity] = callback }
    fun unregister(callback: (Any?) -> Unit) { callbacks.values.remove(callback) }
}

class ContractRequest

class CallbackLambda(arity: Int, private val producer: ProducerCoroutine<Any?>) : Lambda<Unit>(arity), (Any?) -> Unit {
    /**
     * trySend never suspends, so a result that a full or closed channel rejects is dropped
     * silently.
     */
    override fun invoke(result: Any?) { producer.trySend(result) }
}

/**
 * Returns a cleanup action instead of running it. Calling that action unregisters the callback.
 */
fun SuspendCallback(launcher: ActivityLauncher, callback: (Any?) -> Unit) = { launcher.registry.unregister(callback) }

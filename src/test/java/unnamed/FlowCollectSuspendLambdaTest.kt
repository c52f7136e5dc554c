/*
 * Tests run ChannelFlow bodies through collectChannelFlow on the unconfined dispatcher and append
 * every collected item to got. They then check the collected list and, for activity results, that
 * the registry ends up empty.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.mockito.Mockito.mock

class FlowCollectSuspendLambdaTest {
    val got = mutableListOf<Any?>()

    suspend fun CoroutineScope.collect(capacity: Int, overflow: BufferOverflow = BufferOverflow.SUSPEND, body: suspend (ProducerCoroutine<Any?>) -> Unit) =
        collectChannelFlow(FlowCollector<Any?> { got += it }, object : ChannelFlow<Any?>(Dispatchers.Unconfined, capacity, overflow) {
            override suspend fun collectTo(producer: ProducerCoroutine<Any?>) = body(producer)
        })

    @Test
    fun collectsSentItemsInOrder(): Unit = runBlocking {
        collect(0) { p -> (1..3).forEach { p.send(it) } }
        assertEquals(listOf(1, 2, 3), got)
        // Capacity -1 is Channel.CONFLATED, and pairing it with DROP_LATEST is expected to fail
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { collect(-1, BufferOverflow.DROP_LATEST) {} } }
    }

    @Test
    fun forwardsActivityResultsUntilClosed() = runBlocking {
        val launcher = ActivityLauncher()
        val activity = mock(Activity::class.java)
        collect(-3) { producer ->
            launch { launcher.registry.callbacks[activity]!!.run { invoke("a"); invoke("b") }; producer.close() }
            launcher.awaitCallback(activity, producer)
        }
        assertEquals(listOf("a", "b"), got)
        // An empty registry shows the callback was unregistered once the producer closed.
        assertTrue(launcher.registry.callbacks.isEmpty())
    }
}

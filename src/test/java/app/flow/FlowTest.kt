/*
 * Exercises the state flow, its read-only wrapper, buffered producer flows and the
 * context-preserving emitter from inside runBlocking. Collectors are AbortableCollector instances.
 * Each records values and ends collection by throwing AbortFlowException after a set count, so
 * every collecting job finishes on its own. flow.count then shows whether the collector's slot was
 * released. Launches use UNDISPATCHED, so collection starts and receives the current value before
 * the test emits anything.
 */
package app.flow

import app.flow.internal.AbortFlowException
import app.flow.internal.ContextPreservingEmitter
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.Timeout
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, as kotlinx.coroutines looks up android.os.Build, which needs the Android host.
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    // A collector that is never woken or a channel never closed would hang
    @get:Rule val timeout: Timeout = Timeout.seconds(10)

    @Test
    fun stateFlowGivesCurrentThenDistinctValues() = runBlocking {
        val flow = StateValueFlowImpl(1)
        val view = StateFlowWrapper(flow)
        val seen = AbortableCollector(3)
        // UNDISPATCHED runs collect up to its first suspension at once, so 1 is recorded before
        // any emit.
        val job = launch(start = UNDISPATCHED) { view.collect(seen) }
        // The yield after each emit lets the collector run. The repeated 2 is dropped as a
        // duplicate, so 3 is the third distinct value, and there the collector aborts and the job
        // ends.
        for (v in listOf(2, 2, 3)) { flow.emit(v); yield() }
        job.join()
        assertEquals(listOf(1, 2, 3), seen.values)
        assertEquals(3, view.value)
    }

    @Test
    fun abortFreesTheCollectorsSlot() = runBlocking {
        val flow = StateValueFlowImpl(null)
        val seen = AbortableCollector(1)
        // With a limit of 1 the collector throws right after the initial null, and that exception
        // leaves collect; owner identifies which collector aborted.
        val e = runCatching { flow.collect(seen) }.exceptionOrNull() as AbortFlowException
        assertSame(seen, e.owner)
        assertEquals(listOf(null), seen.values)
        // A count of 0 shows the abort released the collector's slot instead of leaving it
        // registered.
        assertEquals(0, flow.count)
    }

    @Test
    fun transformForConflatedIsTheFlowAndBufferedDeliversValues() = runBlocking {
        val flow = StateValueFlowImpl("a")
        val view = StateFlowWrapper(flow)
        // A conflated, drop-oldest request needs no extra buffer, so the wrapper returns itself; a
        // buffered request gets a ProducerFlow.
        assertSame(view, view.transformFor(EmptyCoroutineContext, Channel.CONFLATED, BufferOverflow.DROP_OLDEST))
        val buffered = view.transformFor(EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
        assertTrue(buffered is ProducerFlow)
        val seen = AbortableCollector(2)
        val job = launch(start = UNDISPATCHED) { buffered.collect(seen) }
        // Lets the producer start and deliver "a" before "b" is emitted.
        yield()
        flow.emit("b")
        job.join()
        assertEquals(listOf("a", "b"), seen.values)
        assertEquals(0, flow.count)
    }

    @Test
    fun producerValuesReachCollectorInOrder() = runBlocking {
        val source = FlowTransform { c -> for (i in 1..5) c.emit(i) }
        val seen = mutableListOf<Any?>()
        // Rendezvous capacity makes each emit wait for the collector, and the order 1 to 5 must
        // still hold.
        ProducerFlow(source, EmptyCoroutineContext, Channel.RENDEZVOUS, BufferOverflow.SUSPEND)
            .collect { v -> seen += v }
        assertEquals(listOf(1, 2, 3, 4, 5), seen)
    }

    @Test
    fun contextPreservingEmitterRunsDownstreamWithItsContext() = runBlocking {
        val local = ThreadLocal<String>()
        val seen = mutableListOf<Any?>()
        val emitter = ContextPreservingEmitter({ v -> seen += v to local.get() }, local.asContextElement("ctx"))
        emitter.emit(1)
        assertEquals(listOf(1 to "ctx"), seen)
        // The thread-local holds "ctx" only while the downstream runs and is null again once emit
        // returns.
        assertNull(local.get())
    }
}

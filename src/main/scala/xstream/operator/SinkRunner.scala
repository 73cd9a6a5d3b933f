/*
 * Runs a SinkOperator as a two-phase commit with a coordinator reached over the Unix domain socket
 * named by XSTREAM_SINK_SOCKET. The runner sends ready, processes input, writes a sink_prepared
 * frame to stdout, then waits for a listener thread to deliver the coordinator's complete or
 * discard decision. Only complete leads to onComplete. A discard, or a failure before commit,
 * leads to at most one onDiscard call. Each outcome is reported back on the socket as a state
 * string.
 */
package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import xstream.execution.OperatorFrames
import xstream.execution.SinkProtocol
import xstream.execution.StreamProtocol

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import scala.sys.env
import scala.util.control.NonFatal

object SinkRunner {

    def run(sink: SinkOperator, args: Array[String]): Unit = {
        // Expects exactly operator, an input path and a params path, in that order.
        require(args.length == 3 && args(0) == "operator", "expected operator INPUT PARAMS")
        val socket = env.getOrElse(
            "XSTREAM_SINK_SOCKET",
            throw IllegalStateException("Sink requires a Job lifecycle coordinator")
        )
        val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        // Closes the channel if connect fails, since the try/finally that closes it later is not
        // yet entered.
        try channel.connect(UnixDomainSocketAddress.of(socket))
        catch { case error: Throwable => channel.close(); throw error }
        channel.configureBlocking(false)
        val context = OperatorContext(Path.of(args(1)), Path.of(args(2)), System.out)
        val decision = AtomicReference[String]()
        val controlError = AtomicReference[Throwable]()
        val processing = Thread.currentThread()
        // Once committed is true, a later failure is reported as commit_failed and onDiscard is no
        // longer allowed.
        var committed = false
        // Keeps the finally block from calling onDiscard a second time after the catch block
        // already did.
        var discardCalled = false
        // Waits for the coordinator's decision; a discard or a control failure interrupts processing.
        val listener = Thread(
            () => {
                try {
                    // Reads only one message with no practical deadline, so processing can wait on
                    // the decision indefinitely.
                    val message = SinkProtocol.read(channel, java.lang.Long.MAX_VALUE)
                    val state = message.path("state").asText()
                    require(state == "complete" || state == "discard", "invalid Sink decision")
                    decision.set(state)
                    if (state == "discard") processing.interrupt()
                } catch {
                    case NonFatal(error) =>
                        controlError.set(error)
                        processing.interrupt()
                }
            },
            "xstream-sink-decision"
        )
        listener.setDaemon(true)

        def ack(state: String): Unit =
            SinkProtocol.write(
                channel,
                SinkProtocol.message(state),
                System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            )

        try {
            SinkProtocol.write(
                channel,
                SinkProtocol.message("ready"),
                System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            )
            listener.start()
            // Sink console output is redirected to stderr, leaving stdout for the frames written
            // by OperatorFrames.
            Console.withOut(System.err)(sink.process(context))
            context.finish()
            OperatorFrames.write(System.out, StreamProtocol.frame("sink_prepared"))
            // The listener ends after its single read, so this join is where the runner waits for
            // the decision.
            listener.join()
            Option(controlError.get()).foreach(throw _)
            if decision.get() != "complete" then
                throw CancellationException("Sink attempt discarded")
            committed = true
            Console.withOut(System.err)(sink.onComplete(context))
            ack("completed")
        } catch {
            case NonFatal(error) =>
                // Clears any interrupt left by the listener so it does not disturb onDiscard or
                // the acks below.
                Thread.interrupted()
                if !committed then
                    discardCalled = true
                    try
                        Console.withOut(System.err)(sink.onDiscard(context, error))
                        ack("discarded")
                    catch
                        case NonFatal(cleanup) =>
                            error.addSuppressed(cleanup)
                            try ack("discard_failed") catch case NonFatal(_) => ()
                else
                    try ack("commit_failed") catch case NonFatal(_) => ()
                throw error
        } finally {
            Thread.interrupted()
            // This is reached without commit or discard only when a throwable that NonFatal
            // rejects escaped, for example an InterruptedException after a discard interrupt.
            if !committed && !discardCalled then
                try
                    Console.withOut(System.err)(sink.onDiscard(
                        context,
                        CancellationException("Sink interrupted")
                    ))
                    ack("discarded")
                catch
                    case NonFatal(_) =>
                        try ack("discard_failed") catch case NonFatal(_) => ()
            channel.close()
            listener.interrupt()
            // Waits at most one second for the listener to stop.
            listener.join(1_000)
            context.close()
        }
    }
}

/*
 * Runs one sink's commit-or-discard handshake over a Unix domain socket that is bound in
 * `directory` as soon as the object is built. The calls must come in order: `markStarted`, then
 * `prepare`, which waits up to 30 seconds for the sink to connect and report "ready", then
 * `onComplete` or `onDiscard`. Each of those sends one command, checks the reply state and then
 * calls `finish`. `close` runs once and releases the channels, the cleanup callback and the socket
 * file. All these methods synchronize on the instance, which shares the channel and the lifecycle
 * flags.
 */
package xstream.engine

import java.net.{StandardProtocolFamily, UnixDomainSocketAddress}
import java.nio.channels.{ServerSocketChannel, SocketChannel}
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit
import scala.util.control.NonFatal
import xstream.execution.{SinkParticipant, SinkProtocol}

/** Drives a sink's commit or discard over a Unix domain socket lifecycle channel. */
final private[engine] class SinkSession(
    val id: String,
    directory: Path,
    finish: (Boolean, Long) => Unit,
    cleanup: () => Unit
) extends SinkParticipant:
  private val socket = directory.resolve(SinkProtocol.SocketName)
  private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
  server.bind(UnixDomainSocketAddress.of(socket))
  server.configureBlocking(false)
  private var channel: SocketChannel = null
  private var started = false
  private var prepared = false
  private var closed = false

  def markStarted(): Unit = synchronized:
    started = true

  private def connection(deadline: Long): SocketChannel =
    if channel == null then
      // A non-blocking accept returns null when no sink is waiting, so this loop polls every 5 ms
      // until the deadline passes.
      while channel == null do
        if System.nanoTime() >= deadline then
          throw new java.util.concurrent.TimeoutException(
            s"Sink did not establish its lifecycle channel: $id")
        channel = server.accept()
        if channel == null then Thread.sleep(5)
      channel.configureBlocking(false)
      require(SinkProtocol.read(channel, deadline).path("state").asText() == "ready",
        "invalid Sink lifecycle handshake")
    channel

  def prepare(): Unit = synchronized:
    require(started && !prepared, "invalid Sink preparation")
    connection(System.nanoTime() + TimeUnit.SECONDS.toNanos(30))
    prepared = true

  private def decide(commit: Boolean, cause: Option[Throwable]): Unit = synchronized:
    // The interrupt flag is cleared so that the sleeps and socket calls below are not cut short.
    // The finally block sets it again.
    val interrupted = Thread.interrupted()
    // If `markStarted` was never called, nothing is sent and `finish` is not called.
    try if started then
      val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
      val c = connection(deadline)
      val command = SinkProtocol.message(if commit then "complete" else "discard")
      cause.foreach:
        // A failure message is cut to 2048 characters. A null message becomes "attempt failed".
        t => command.put("message", Option(t.getMessage).getOrElse("attempt failed").take(2048))
      var sendError: Throwable | Null = null
      // A failed write is held back so that the reply is still read. If the read fails too, the
      // write error is attached as suppressed. If the read succeeds, the write error is dropped.
      try SinkProtocol.write(c, command, deadline) catch case NonFatal(e) => sendError = e
      val response =
        try SinkProtocol.read(c, deadline)
        catch
          case NonFatal(e) =>
            if sendError != null then e.addSuppressed(sendError.nn)
            throw e
      require(response.path("state").asText() == (if commit then "completed" else "discarded"),
        s"Sink lifecycle callback failed: ${response.path("state").asText()}")
      // `finish` receives the same deadline, so it shares the 30-second budget that started before
      // the connection step.
      finish(commit, deadline)
    finally if interrupted then Thread.currentThread().interrupt()

  def onComplete(): Unit =
    // Only completion requires a prepared sink. A discard can follow any earlier failure.
    require(prepared, "Sink has not finished staging")
    decide(true, None)

  def onDiscard(cause: Throwable): Unit = decide(false, Some(cause))

  def close(): Unit = synchronized:
    if !closed then
      closed = true
      // As in decide, an interrupted caller (the thread failing the attempt interrupts itself
      // first) still removes the container; the flag is restored after.
      val interrupted = Thread.interrupted()
      try
        if channel != null then channel.close()
        server.close()
      finally
        try cleanup()
        finally
          try Files.deleteIfExists(socket)
          finally if interrupted then Thread.currentThread().interrupt()

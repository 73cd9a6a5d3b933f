/*
 * Frames JSON control messages on a socket channel as a four-byte big-endian length followed by
 * the serialized bytes, with the body capped at MaxBytes in both directions. write and read both
 * go through transfer, which loops until a buffer is filled or drained. On each pass it calls the
 * caller's check hook, fails with TimeoutException once the nanoTime deadline passes, and fails
 * with EOFException at end of stream.
 */
package xstream.execution

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.TimeoutException

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import xstream.data.Data

object SinkProtocol:
  val SocketName = "sink-control.sock"
  val MaxBytes = 8192

  // Moves the whole buffer through the channel, polling until done or past the deadline
  private def transfer(
      channel: SocketChannel,
      buffer: ByteBuffer,
      write: Boolean,
      deadline: Long,
      check: () => Unit
  ): Unit =
    while buffer.hasRemaining do
      check()
      // deadline is an absolute System.nanoTime value, so callers add their timeout to nanoTime
      // before calling.
      if System.nanoTime() >= deadline then throw TimeoutException("Sink lifecycle callback timed out")
      val count = if write then channel.write(buffer) else channel.read(buffer)
      if count < 0 then throw EOFException("Sink control channel closed")
      // A zero count means no progress, as happens on a non-blocking channel; the 5 ms sleep keeps
      // the loop from spinning.
      if count == 0 then Thread.sleep(5)

  // Messages are framed as a 4-byte length followed by the JSON bytes
  def write(channel: SocketChannel, value: JsonNode, deadline: Long, check: () => Unit = () => ()): Unit =
    val bytes = Data.mapper.writeValueAsBytes(value)
    // The limit covers only the JSON body, so a frame on the wire is at most MaxBytes + 4 bytes.
    require(bytes.nonEmpty && bytes.length <= MaxBytes, "Sink control message exceeds limit")
    val buffer = ByteBuffer.allocate(4 + bytes.length)
    buffer.putInt(bytes.length).put(bytes).flip()
    transfer(channel, buffer, true, deadline, check)

  def read(channel: SocketChannel, deadline: Long, check: () => Unit = () => ()): JsonNode =
    val size = ByteBuffer.allocate(4)
    transfer(channel, size, false, deadline, check)
    size.flip()
    val count = size.getInt()
    // Checking the prefix before allocating keeps a zero, negative or corrupt length from creating
    // an empty or oversized buffer.
    require(count > 0 && count <= MaxBytes, "invalid Sink control message length")
    val body = ByteBuffer.allocate(count)
    transfer(channel, body, false, deadline, check)
    val value = Data.mapper.readTree(body.array())
    // Only JSON objects are accepted, such as the {"state": ...} built by message; arrays and
    // scalars are rejected.
    require(value != null && value.isObject, "invalid Sink control message")
    value

  def message(state: String): ObjectNode = Data.mapper.createObjectNode().put("state", state)

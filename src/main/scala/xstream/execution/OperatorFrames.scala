/*
 * Serializes operator frames as length-prefixed binary records: a big-endian metadata length, a
 * data length, then both byte arrays. write and read stream one frame at a time, while encode and
 * decode hold exactly one frame in a byte array.
 */
package xstream.execution

import java.io._

case class OperatorFrame(metadata: Array[Byte], data: Array[Byte] = Array.emptyByteArray)

object OperatorFrames {
  val maxHeader = 64 * 1024
  val maxData = 8 * 1024 * 1024

  def write(out: OutputStream, frame: OperatorFrame): Unit = {
    require(frame.metadata.nonEmpty && frame.metadata.length <= maxHeader && frame.data.length <= maxData, "operator frame exceeds limits")
    val d = new DataOutputStream(out)
    d.writeInt(frame.metadata.length)
    d.writeInt(frame.data.length)
    d.write(frame.metadata)
    d.write(frame.data)
    d.flush()
  }

  /**
   * Reading the first byte alone makes a clean end of stream return None, while a stream cut off
   * mid-frame throws EOFException.
   */
  def read(in: InputStream): Option[OperatorFrame] = in.read() match {
    case -1 => None
    case b0 =>
      val d = new DataInputStream(in)
      // Rebuilds the big-endian length; bytes 00 00 01 00 give 256.
      val header = b0 << 24 | d.readUnsignedByte() << 16 | d.readUnsignedByte() << 8 | d.readUnsignedByte()
      val size = d.readInt()
      // Checked before allocating, so a corrupt length cannot request huge buffers.
      require(header > 0 && header <= maxHeader && size >= 0 && size <= maxData, "invalid operator frame length")
      val metadata = new Array[Byte](header)
      val payload = new Array[Byte](size)
      d.readFully(metadata); d.readFully(payload)
      Some(OperatorFrame(metadata, payload))
  }

  def encode(frame: OperatorFrame): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    write(out, frame)
    out.toByteArray
  }

  def decode(bytes: Array[Byte]): OperatorFrame = {
    val in = new ByteArrayInputStream(bytes)
    val frame = read(in).getOrElse(throw new IllegalArgumentException("empty frame"))
    // Any bytes after the single frame are rejected.
    require(in.available() == 0, "trailing frame data")
    frame
  }
}

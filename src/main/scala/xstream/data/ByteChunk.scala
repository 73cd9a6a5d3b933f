package xstream.data

/** A contiguous slice of bytes. */
final case class ByteChunk(bytes: Array[Byte], offset: Int, length: Int) {
  // Written as offset <= bytes.length - length so offset + length cannot overflow Int.
  require(offset >= 0 && length >= 0 && offset <= bytes.length - length, "invalid byte slice")
}

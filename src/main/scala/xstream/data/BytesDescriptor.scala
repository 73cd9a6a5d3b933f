/*
 * Describes ByteChunk streams by media type, defaulting to application/octet-stream.
 */
package xstream.data

final case class BytesDescriptor(mediaType: String = "application/octet-stream") extends DataDescriptor[ByteChunk]

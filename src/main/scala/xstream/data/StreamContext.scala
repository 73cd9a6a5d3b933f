/*
 * Carries the Arrow allocator and a check hook that does nothing by default.
 */
package xstream.data

import org.apache.arrow.memory.BufferAllocator

final case class StreamContext(allocator: BufferAllocator, check: () => Unit = () => {})

/*
 * Declares a plugin contract for remote URIs: a provider reports whether it supports a URI and
 * opens a request as a frame source.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.memory.BufferAllocator
import xstream.data.{Plugin, Scan}

/**
 * Carries the request fields that open receives alongside settings, allocator and cancel.
 */
final case class RemoteItemRequest(uri: String, view: String, scan: Option[Scan], selection: Option[JsonNode])

trait RemoteItemProvider extends Plugin {
  def supports(uri: String): Boolean
  def open(
      settings: JsonNode,
      request: RemoteItemRequest,
      allocator: BufferAllocator,
      cancel: StreamCancel
  ): FrameSource
}

/*
 * Reads Item content over a Unix domain socket. Control messages are JSON, sent with a 4-byte
 * length prefix and capped at 64 KiB. open sends the uri, the view and an optional selection, then
 * expects an ok status, then an Arrow IPC stream, and last a message with complete set to true.
 * Each Arrow batch is passed to the ArrowDataStream consumer as it is read.
 */
package xstream.execution

import xstream.data._

/** Arrow IPC sidecar protocol for Item-owned object content. */
object ItemReadProtocol {
  val SocketName = "item-access.sock"
  val MaxRequestBytes = 64 * 1024

  /**
   * A length of zero, a negative length or one over MaxRequestBytes is rejected before anything is
   * allocated.
   */
  def read(in: java.io.DataInputStream): com.fasterxml.jackson.databind.JsonNode = {
    val n = in.readInt()
    require(n > 0 && n <= MaxRequestBytes, "Item access message too large")
    val bytes = new Array[Byte](n)
    in.readFully(bytes)
    Data.mapper.readTree(bytes)
  }
  def write(out: java.io.DataOutputStream,
            n: com.fasterxml.jackson.databind.JsonNode): Unit = {
    val bytes = Data.mapper.writeValueAsBytes(n)
    // The size check runs before anything is written, so an oversized message never leaves a
    // partial frame on the socket.
    require(bytes.length <= MaxRequestBytes, "Item access message too large")
    out.writeInt(bytes.length)
    out.write(bytes)
    out.flush()
  }

  def open(socket: java.nio.file.Path, uri: String, view: String,
           selection: com.fasterxml.jackson.databind.JsonNode,
           allocator: org.apache.arrow.memory.BufferAllocator): ArrowDataStream = {
    val params = Data.mapper.createObjectNode().put("uri", uri).put("view", view)
    if (selection != null) params.set[com.fasterxml.jackson.databind.JsonNode]("selection", selection)
    val mapping = Data.mapper.convertValue(params,
      classOf[java.util.LinkedHashMap[String, Object]])
    ItemSourceParameters.address(mapping)
    ArrowDataStream.scoped { (out, active) =>
      val channel = java.nio.channels.SocketChannel.open(java.net.StandardProtocolFamily.UNIX)
      try {
        // active() is called before connecting, after start, and after each batch, so the scoped
        // stream can check its state at each step.
        active()
        channel.connect(java.net.UnixDomainSocketAddress.of(socket))
        write(new java.io.DataOutputStream(
          java.nio.channels.Channels.newOutputStream(channel)), params)
        val input = new java.io.DataInputStream(
          java.nio.channels.Channels.newInputStream(channel))
        val status = read(input)
        // A missing "ok" counts as failure, and a missing "error" is reported as "unavailable".
        require(status.path("ok").asBoolean(false),
          s"Item read failed: ${status.path("error").asText("unavailable")}")
        val reader = new org.apache.arrow.vector.ipc.ArrowStreamReader(input, allocator)
        try {
          out.start(reader.getVectorSchemaRoot.getSchema, reader)
          active()
          while (reader.loadNextBatch()) {
            out.accept(new ArrowBatch(reader.getVectorSchemaRoot, reader))
            active()
          }
          // Even when every batch has arrived, the read fails unless a trailing status message has
          // complete set to true.
          require(read(input).path("complete").asBoolean(false), "incomplete Item read")
        } finally reader.close()
      } finally channel.close()
    }
  }
}

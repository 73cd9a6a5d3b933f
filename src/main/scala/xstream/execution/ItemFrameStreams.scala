/*
 * Turns dataset reads into a stream of OperatorFrames: one start frame carrying the view, format
 * and optional Arrow schema, then "data" frames holding encoded bytes. encoded adapts an
 * ArrowConsumer so that each Arrow batch becomes a data frame. remote runs a reader on a worker
 * thread and feeds its frames through a FrameQueue. The caller pulls them with FrameSource.next.
 * consume picks a path by view name: records are streamed as Arrow batches, bytes are cut into
 * chunks of at most 64 KiB, and any other view is handed to a codec.
 */
package xstream.execution

import java.util.Arrays

import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.types.pojo.Schema

import xstream.data._

/** Direct Arrow-chunk, byte, and qualified-view frames for remote reads. */
object ItemFrameStreams {
  /**
   * If format is empty, the schema's view name is used as the format. For example, format "" with
   * view "records" gives a start frame with format "records".
   */
  def encoded(format: String, emit: OperatorFrame => Unit): ArrowConsumer = new ArrowConsumer {
    override def start(schema: Schema, d: DictionaryProvider): Unit = {
      // deepCopy lets the view and version puts below change a private copy rather than the node
      // returned by the metadata helper.
      val descriptor = ArrowStreamMetadata.descriptor(schema).deepCopy[ObjectNode]()
      val view = ArrowStreamMetadata.view(schema)
      emit(StreamProtocol.start("", view, if (format.nonEmpty) format else view, Some(schema), Some(
        descriptor.put("view", view).put("version", 1)), d))
    }
    override def accept(b: ArrowBatch): Unit = {
      val bytes = StreamProtocol.batch(b.root, b.dictionaries)
      emit(StreamProtocol.frame("data", data = bytes))
    }
  }

  def remote(format: String,
             cancel: StreamCancel)(read: ArrowConsumer => Unit): FrameSource = {
    val queue = new FrameQueue(cancel)
    val worker = StreamProtocol.thread(cancel) {
      read(encoded(format, queue.put))
      // The "end" frame is queued before queue.end(), so a reader sees an explicit end frame once
      // the read has finished.
      queue.put(StreamProtocol.frame("end"))
      queue.end()
    }
    new FrameSource {
      override def next(): Option[OperatorFrame] = queue.next()
      override def close(): Unit = {
        // The wait for the worker is capped at 5000 ms, so close cannot block without limit.
        worker.interrupt()
        worker.join(5000L)
      }
    }
  }

  def consume(access: DatasetAccess,
              path: String,
              view: String,
              format: String,
              scan: Option[Scan],
              context: StreamContext,
              codec: Option[DataViewSupport] = None,
              selection: Option[com.fasterxml.jackson.databind.JsonNode] = None,
              origin: Option[String] = None)
      (emit: OperatorFrame => Unit): Unit = {
    if (view == "records") {
      val stream = access.requireView(path, DataViews.Records).open(
        scan.getOrElse(Scan()), context
      )
      // The stream is closed in the finally, whether or not consuming it throws.
      try ArrowBlocks.consume(stream, new DataConsumer[RecordBatch] {
        override def start(d: DataDescriptor[RecordBatch]): Unit = {
          val r = d.asInstanceOf[RecordsDescriptor]
          emit(StreamProtocol.start("", view, format, Some(r.schema), dictionaries = r.dictionaries))
        }
        override def accept(b: RecordBatch): Unit = {
          // The context is checked before each batch is encoded, so a cancelled read stops between
          // batches.
          context.check()
          val bytes = StreamProtocol.batch(b.root, b.dictionaries)
          emit(StreamProtocol.frame("data", data = bytes))
        }
      })
      finally stream.close()
    } else if (view == "bytes") {
      // The bytes view always reads every byte with AllBytes, so any scan is rejected.
      require(view == "bytes" && scan.isEmpty, "unsupported input view or selection")
      val stream = access.requireView(path, DataViews.Bytes).open(
        AllBytes, context
      )
      try ArrowBlocks.consume(stream, new DataConsumer[ByteChunk] {
        override def start(d: DataDescriptor[ByteChunk]): Unit =
          emit(StreamProtocol.start("", view, format, None))
        override def accept(b: ByteChunk): Unit = {
          // A chunk is cut into copies of at most 64 KiB, and each copy is checked before it is
          // sent. For example, a 150 KiB chunk becomes frames of 64, 64 and 22 KiB.
          var at = b.offset
          val end = at + b.length
          while (at < end) {
            context.check()
            val n = math.min(64 * 1024, end - at)
            val bytes = Arrays.copyOfRange(b.bytes, at, at + n)
            emit(StreamProtocol.frame("data", data = bytes))
            at += n
          }
        }
      })
      finally stream.close()
    } else {
      require(scan.isEmpty, "scientific views cannot use SQL")
      // For any other view, the selection defaults to an empty JSON object. When an origin is
      // given, the consumer is wrapped by ItemReferences.qualify.
      val c = codec.getOrElse(throw new IllegalArgumentException(s"view codec unavailable: $view"))
      c.send(
        access, path, selection.getOrElse(Data.mapper.createObjectNode()), context,
        origin.fold(encoded(format, emit))(ItemReferences.qualify(encoded(format, emit), _))
      )
    }
  }
}

/*
 * Wraps Arrow readers as single-use streams that check a view schema before passing data to a
 * consumer, and lets a consumer keep a batch past its callback by deep-copying it into its own
 * allocator. ArrowDataStream.scoped wraps the caller's consumer so that start must come first and
 * only once, each batch must carry that schema and every dictionary its encoded fields name, and
 * any call after close throws CancellationException. ArrowStreamMetadata writes and checks the
 * view name, version "1" and JSON-object descriptor kept in the schema's custom metadata.
 */
package xstream.data

import com.fasterxml.jackson.databind.{DeserializationFeature, JsonNode}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{FieldVector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.{Dictionary, DictionaryProvider}
import org.apache.arrow.vector.dictionary.DictionaryProvider.MapDictionaryProvider
import org.apache.arrow.vector.types.pojo.{Field, Schema}

import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

/** A root together with the dictionaries its encoded fields refer to, valid for one delivery callback. */
final case class ArrowBatch(root: VectorSchemaRoot, dictionaries: DictionaryProvider = null) {
  require(root != null, "batch root required")
  /**
   * Copies each field vector row by row with copyFromSafe, which grows the target as needed, so
   * the result owns buffers independent of the source. The row count comes from the source root.
   */
  def copyTo(allocator: BufferAllocator): OwnedArrowBatch = {
    def copyVector(source: FieldVector): FieldVector = {
      val target = source.getField.createVector(allocator)
      try {
        target.allocateNew()
        for (i <- 0 until source.getValueCount) target.copyFromSafe(i, i, source)
        target.setValueCount(source.getValueCount)
        target
      } catch {
        // Closes the partly filled target so its buffers are released before the error propagates.
        case t: Throwable => target.close(); throw t
      }
    }
    val vectors = ArrayBuffer.empty[FieldVector]
    val dict = new MapDictionaryProvider()
    try {
      root.getFieldVectors.asScala.foreach(v => vectors += copyVector(v))
      // Only ids the provider lists are copied. A listed id whose lookup returns null fails the
      // whole copy.
      if (dictionaries != null) dictionaries.getDictionaryIds.asScala.foreach { id =>
        val d = dictionaries.lookup(id); require(d != null, s"missing dictionary: $id")
        dict.put(new Dictionary(copyVector(d.getVector), d.getEncoding))
      }
      new OwnedArrowBatch(new VectorSchemaRoot(root.getSchema, vectors.toVector.asJava, root.getRowCount), dict)
    } catch {
      case t: Throwable =>
        // Undoes a failed copy by closing copied vectors newest first and then every dictionary
        // already put.
        vectors.reverseIterator.foreach(_.close())
        dict.close()
        throw t
    }
  }
}

final class OwnedArrowBatch private[data] (val root: VectorSchemaRoot,
                                           val dictionaries: MapDictionaryProvider) extends AutoCloseable {
  private val closed = new AtomicBoolean(false)
  /**
   * Returns a fresh wrapper over the same root and provider, so a batch obtained before close must
   * not be used after it.
   */
  def batch: ArrowBatch = { require(!closed.get(), "batch closed"); ArrowBatch(root, dictionaries) }
  /**
   * compareAndSet makes close take effect once, and finally still closes the dictionaries if
   * closing the root throws.
   */
  override def close(): Unit = if (closed.compareAndSet(false, true)) try root.close() finally dictionaries.close()
}

/** Receives one schema followed by zero or more independently consumable batches. */
trait ArrowConsumer {
  def start(schema: Schema, dictionaries: DictionaryProvider): Unit
  def accept(batch: ArrowBatch): Unit
}

/** A single-pass Arrow stream. Callers must consume it before closing it. */
trait ArrowDataStream extends AutoCloseable {
  def consume(consumer: ArrowConsumer): Unit
}

object ArrowDataStream {
  /** Adapts a synchronous reader; a closed stream stops it between producer batches. */
  def apply(read: ArrowConsumer => Unit): ArrowDataStream = scoped { (out, _) => read(out) }

  /** Adapts a reader that checks the supplied live-state callback while it is blocked internally. */
  def scoped(read: (ArrowConsumer, () => Unit) => Unit): ArrowDataStream = new ArrowDataStream {
    // Scala evaluates the initializer once per name here, so used and closed are separate flags.
    private val used, closed = new AtomicBoolean(false)
    private def active(): Unit = if (closed.get) throw new CancellationException("stream closed")
    // Only sets the flag. A running reader stops at its next start or accept call, or when it
    // calls the live-state callback.
    def close(): Unit = closed.set(true)

    def consume(out: ArrowConsumer): Unit = {
      require(out != null, "consumer required")
      // A closed stream is rejected before used is set. compareAndSet lets only one of several
      // concurrent callers proceed.
      require(!closed.get && used.compareAndSet(false, true), "stream closed or already consumed")
      var schema: Schema = null
      val guarded = new ArrowConsumer {
        def start(s: Schema, dictionaries: DictionaryProvider): Unit = {
          active()
          require(schema == null && s != null, "invalid or repeated schema")
          ArrowStreamMetadata.validate(s)
          validateDictionaries(s, dictionaries)
          schema = s
          out.start(s, dictionaries)
        }
        def accept(batch: ArrowBatch): Unit = {
          active(); require(schema != null, "stream has no schema")
          // Each batch must carry a schema equal to the one given to start, metadata included.
          require(batch.root.getSchema == schema, "stream schema changed")
          validateDictionaries(schema, batch.dictionaries)
          out.accept(batch)
        }
      }
      // finally marks the stream closed even when the reader throws. A reader that returns without
      // calling start fails here.
      try { read(guarded, () => active()); require(schema != null, "stream has no schema") } finally close()
    }
  }

  private def validateDictionaries(schema: Schema, provider: DictionaryProvider): Unit = {
    def visit(field: Field): Unit = {
      val encoding = field.getDictionary
      // Nested children can carry their own encodings, so the check recurses through every level.
      if (encoding != null) require(provider != null && provider.lookup(encoding.getId) != null, s"missing dictionary: ${encoding.getId}")
      field.getChildren.asScala.foreach(visit)
    }
    schema.getFields.asScala.foreach(visit)
  }
}

/** Stores the view name, its version and the view descriptor in the Arrow schema metadata. */
object ArrowStreamMetadata {
  val View = "xstream.view"
  val Version = "xstream.view.version"
  val Descriptor = "xstream.descriptor"
  val CurrentVersion = "1"

  def logical(schema: Schema): Schema = {
    val meta = Option(schema.getCustomMetadata).map(_.asScala.toMap).getOrElse(Map.empty)
    // Removes only the three view keys and keeps any other custom metadata.
    new Schema(schema.getFields, (meta -- Set(View, Version, Descriptor)).asJava)
  }

  def schema(base: Schema, view: String, descriptor: JsonNode): Schema = {
    require(view != null && view.nonEmpty && descriptor != null && descriptor.isObject, "invalid view metadata")
    // The view entries come last in ++, so they replace any existing values under the same keys in
    // base.
    new Schema(base.getFields, (Option(base.getCustomMetadata).map(_.asScala.toMap).getOrElse(Map.empty) ++
      Map(View -> view, Version -> CurrentVersion, Descriptor -> Data.mapper.writeValueAsString(descriptor))).asJava)
  }
  def view(schema: Schema): String = { validate(schema); schema.getCustomMetadata.get(View) }
  def descriptor(schema: Schema): JsonNode = { validate(schema); Data.mapper.readTree(schema.getCustomMetadata.get(Descriptor)) }

  def validate(schema: Schema): Unit = {
    val m = schema.getCustomMetadata
    require(m != null && Option(m.get(View)).exists(_.nonEmpty), "missing stream view")
    require(m.get(Version) == CurrentVersion, "unsupported stream view version")
    val text = m.get(Descriptor)
    // The 1 MiB limit counts UTF-8 bytes, not characters.
    require(text != null && text.getBytes(StandardCharsets.UTF_8).length <= DataViewSupports.MaxMetadataBytes, "missing or oversized stream descriptor")
    // FAIL_ON_TRAILING_TOKENS rejects text with anything after the first JSON value, such as
    // "{}{}".
    val descriptor = Data.mapper.reader().`with`(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(text)
    // A well-formed non-object such as "[]" is still rejected.
    require(descriptor != null && descriptor.isObject, "invalid stream descriptor")
  }
}

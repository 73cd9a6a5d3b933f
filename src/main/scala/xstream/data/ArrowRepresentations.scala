/*
 * Maps the bytes, records, array and sequence descriptors to Arrow schemas with attached JSON
 * metadata, then streams their blocks out as Arrow batches. `schema` picks a base schema for each
 * descriptor kind and passes it, with the kind name and the JSON from `descriptor`, to
 * ArrowStreamMetadata.schema. `writer` returns a consumer that must get `start` once before any
 * `accept`. For every kind except records it keeps one reusable VectorSchemaRoot, and each block
 * refills it as a single row before it goes to the ArrowConsumer. Record batches instead wrap the
 * incoming vectors under the output schema, and `close` frees only the reusable root.
 */
package xstream.data

import java.nio.ByteOrder

import scala.jdk.CollectionConverters.*
import scala.util.chaining.given

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.*
import org.apache.arrow.vector.complex.ListVector
import org.apache.arrow.vector.types.FloatingPointPrecision
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}

import Data.{*, given}

/** Arrow arrangements of the canonical Data Xstream representations. */
object ArrowRepresentations:
  /** Largest block, in bytes, that the writer accepts. */
  val MaxBlockBytes = 16 << 20

  /**
   * Fields are non-nullable unless asked otherwise, and carry no dictionary encoding and no
   * metadata.
   */
  private def field(name: String, t: ArrowType, nullable: Boolean = false) =
    Field(name, FieldType(nullable, t, null), null)
  /**
   * The list's child is always a non-nullable field named "item" of type t.
   */
  private def list(name: String, t: ArrowType) =
    Field(name, FieldType(false, ArrowType.List.INSTANCE, null), List(field("item", t)).asJava)
  private val int64 = new ArrowType.Int(64, true)
  /**
   * For types other than float32 and float64, the width comes from bytesPerValue and the sign from
   * a leading "u". For example, 2 bytes with a "u" name gives an unsigned 16-bit Int, and any
   * other name gives a signed one.
   */
  private def numeric(e: NumericEncoding): ArrowType = e.dataType match
    case "float32" => new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE)
    case "float64" => new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)
    case s         => new ArrowType.Int(e.bytesPerValue * 8, !s.startsWith("u"))

  /**
   * Builds the JSON metadata stored with the schema. A records descriptor yields an empty object,
   * and unknown descriptor kinds throw.
   */
  def descriptor(d: DataDescriptor[?]): JsonNode = mapper.createObjectNode().tap: n =>
    d match
      case BytesDescriptor(t) => n.put("media_type", t)
      case RecordsDescriptor(_, _) =>
      case ArrayDescriptor(dimensions, e, attributes) =>
        n.put("data_type", e.dataType)
        // Any byte order other than little-endian is written as "big".
        n.put("byte_order", if e.byteOrder == ByteOrder.LITTLE_ENDIAN then "little" else "big")
        val dims = n.putArray("dimensions")
        dimensions.foreach: d =>
          // coordinate_item and unit are written only when the dimension defines them.
          dims
            .addObject()
            .put("name", d.name)
            .put("length", d.length)
            .tap(x => d.coordinateItem.foreach(x.put("coordinate_item", _)))
            .tap(x => d.unit.foreach(x.put("unit", _)))
        val attrs = n.putObject("attributes")
        attributes.foreach((k, v) => attrs.set[JsonNode](k, v))
      case SequenceDescriptor(alphabet, attributes) =>
        n.put("alphabet", alphabet)
        val attrs = n.putObject("attributes")
        attributes.foreach((k, v) => attrs.set[JsonNode](k, v))
      case _ => throw IllegalArgumentException("emit Arrow batches directly for custom representations")

  /**
   * The kind name returned with the base schema is stored in the stream metadata alongside the
   * descriptor JSON.
   */
  def schema(d: DataDescriptor[?]): Schema =
    val (name, base) = d match
      case BytesDescriptor(_)      => "bytes" -> PluginSchemas.bytes
      case RecordsDescriptor(s, _) => "records" -> s
      // Each array block becomes one row. The origin, shape and stride lists are int64, and the
      // values list is flattened with its element type taken from the encoding.
      case ArrayDescriptor(_, e, _) =>
        "array" -> Schema(List(
          list("origin", int64),
          list("shape", int64),
          list("stride", int64),
          list("values", numeric(e))
        ).asJava)
      // description is the only nullable column, so it stays null when a chunk has none.
      case SequenceDescriptor(_, _) =>
        "sequence" -> Schema(List(
          field("id", ArrowType.Utf8.INSTANCE),
          field("offset", int64),
          field("symbols", ArrowType.Utf8.INSTANCE),
          field("last", ArrowType.Bool.INSTANCE),
          field("description", ArrowType.Utf8.INSTANCE, true)
        ).asJava)
      case _ => throw IllegalArgumentException("emit Arrow batches directly for custom representations")
    ArrowStreamMetadata.schema(base, name, descriptor(d))

  /** Converter from the standard representations to the standard
    * Arrow mapping.
    */
  def writer[K](
      context: StreamContext,
      out: ArrowConsumer
  ): DataConsumer[K] & AutoCloseable = new DataConsumer[K] with AutoCloseable:
    // Set by start. root stays null for records, because their batches use the caller's vectors.
    private var description: DataDescriptor[?] | Null = null
    private var root: VectorSchemaRoot | Null         = null
    private var outputSchema: Schema | Null           = null

    override def start(d: DataDescriptor[K]): Unit =
      context.check()
      // A second start, or a null descriptor, fails here before any state changes.
      require(description == null && d != null, "invalid or repeated descriptor")
      description = d
      outputSchema = schema(d)
      d match
        case s: RecordsDescriptor => out.start(outputSchema, s.dictionaries)
        case _ =>
          root = VectorSchemaRoot.create(outputSchema, context.allocator)
          out.start(outputSchema, null)

    override def accept(value: K): Unit =
      context.check()
      require(description != null, "missing descriptor")
      // Every block writes only row 0, so the previous row's buffers are cleared and reallocated
      // first.
      if root != null then
        root.clear()
        root.allocateNew()
      (description, value) match
        case (RecordsDescriptor(s, _), RecordBatch(b, dictionaries)) =>
          // Each batch must keep exactly the schema announced by the descriptor.
          require(b.getSchema() == s, "record schema changed")
          // Wraps the batch's own field vectors under the output schema so that the stream
          // metadata travels with them.
          val borrowed = VectorSchemaRoot(outputSchema, b.getFieldVectors, b.getRowCount)
          out.accept(ArrowBatch(borrowed, dictionaries))
        case (_: BytesDescriptor, ByteChunk(bytes, offset, length)) =>
          // MaxBlockBytes is 16 << 20, which is 16,777,216 bytes.
          require(length <= MaxBlockBytes, "byte chunk too large")
          root
            .getVector(0)
            .asInstanceOf[VarBinaryVector]
            .setSafe(0, bytes, offset, length)
          root.setRowCount(1)
          out.accept(ArrowBatch(root))
        case (_: SequenceDescriptor, SequenceChunk(id, offset, symbols, last, description)) =>
          // The size limit applies to the UTF-8 encoded length, not to the character count.
          val bytes = symbols.toString.getBytes(java.nio.charset.StandardCharsets.UTF_8)
          require(bytes.length <= MaxBlockBytes, "sequence chunk too large")
          def text(i: Int, v: String) = root
            .getVector(i)
            .asInstanceOf[VarCharVector]
            .setSafe(0, v.getBytes(java.nio.charset.StandardCharsets.UTF_8))
          text(0, id)
          root.getVector(1).asInstanceOf[BigIntVector].setSafe(0, offset)
          root.getVector(2).asInstanceOf[VarCharVector].setSafe(0, bytes)
          root.getVector(3).asInstanceOf[BitVector].setSafe(0, if last then 1 else 0)
          description.foreach(text(4, _))
          root.setRowCount(1)
          out.accept(ArrowBatch(root))
        case (ArrayDescriptor(dimensions, e, _), b: ArrayChunk) =>
          require(e == b.encoding, "array encoding changed")
          // The section is checked against the descriptor's dimensions before any vector is
          // written.
          b.section.validate(dimensions)
          require(b.values.remaining <= MaxBlockBytes, "array block too large")
          // Vectors 0 to 2 follow the schema order origin, shape, stride, and each holds one list
          // in row 0.
          Vector(b.section.origin, b.section.shape, b.section.stride)
            .zipWithIndex
            .foreach: (values, i) =>
              val v = root.getVector(i).asInstanceOf[ListVector]
              v.startNewValue(0)
              val child = v.getDataVector.asInstanceOf[BigIntVector]
              values.zipWithIndex.foreach((x, j) => child.setSafe(j, x.toLong))
              v.endValue(0, values.size)
              child.setValueCount(values.size)
          val listVec = root.getVector(3).asInstanceOf[ListVector]
          listVec.startNewValue(0)
          val child = listVec.getDataVector
          // duplicate leaves the caller's buffer position untouched, and the encoding's byte order
          // governs the reads below.
          val bytes = b.values.duplicate.order(b.encoding.byteOrder)
          var i     = 0
          while bytes.hasRemaining do
            // Checks the context every 4096 values, at i = 0, 4096, 8192 and so on.
            if (i & 0xfff) == 0 then context.check()
            child match
              case v: TinyIntVector  => v.setSafe(i, bytes.get)
              // Unsigned 8-bit and 16-bit values are masked so they are stored as non-negative
              // ints.
              case v: UInt1Vector    => v.setSafe(i, bytes.get & 0xff)
              case v: SmallIntVector => v.setSafe(i, bytes.getShort)
              case v: UInt2Vector    => v.setSafe(i, bytes.getShort & 0xffff)
              case v: IntVector      => v.setSafe(i, bytes.getInt)
              // 32-bit and 64-bit unsigned values are copied as raw bits.
              case v: UInt4Vector    => v.setSafe(i, bytes.getInt)
              case v: BigIntVector   => v.setSafe(i, bytes.getLong)
              case v: UInt8Vector    => v.setSafe(i, bytes.getLong)
              case v: Float4Vector   => v.setSafe(i, bytes.getFloat)
              case v: Float8Vector   => v.setSafe(i, bytes.getDouble)
            i += 1
          // i counts the decoded values. For example, 24 remaining bytes of float64 give a list of
          // length 3.
          listVec.endValue(0, i)
          child.setValueCount(i)
          root.setRowCount(1)
          out.accept(ArrowBatch(root))
        case _ => throw IllegalArgumentException("block does not match stream descriptor")

    // Releases only the writer's own root and does not close out. Setting root to null makes
    // repeated close calls do nothing.
    override def close(): Unit =
      if root != null then
        root.close()
        root = null

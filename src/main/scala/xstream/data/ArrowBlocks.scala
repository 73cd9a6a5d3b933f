/*
 * Turns an Arrow stream into typed data blocks for a DataConsumer. consume hands the stream a
 * consumer built by consumer(out). Its start reads the schema metadata, chooses a descriptor by
 * view name, keeps it in a field and passes it to out.start. Each later accept call uses that
 * stored descriptor to turn the batch into chunks for out, so start must run before any batch
 * arrives.
 */
package xstream.data

import java.nio.{ByteBuffer, ByteOrder}

import scala.jdk.CollectionConverters._

import org.apache.arrow.vector._
import org.apache.arrow.vector.complex.ListVector
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.types.pojo.Schema

object ArrowBlocks {
  def consume[K](stream: ArrowDataStream, out: DataConsumer[K]): Unit =
    stream.consume(consumer(out))

  def consumer[K](out: DataConsumer[K]): ArrowConsumer = new ArrowConsumer {
    private var description: DataDescriptor[_] = null

    override def start(schema: Schema, dictionaries: DictionaryProvider): Unit = {
      val d = ArrowStreamMetadata.descriptor(schema)
      description = ArrowStreamMetadata.view(schema) match {
        case "array" =>
          val order = d.path("byte_order").asText()
          // Only the two named byte orders pass; a missing or different value fails here, before
          // the dimensions are read.
          require(Set("little", "big")(order), "invalid array byte order")
          require(d.path("dimensions").isArray, "missing array dimensions")
          // The lambda parameter d shadows the outer descriptor node and stands for one dimension
          // entry. The optional coordinate_item and unit fields become None when the entry lacks
          // them.
          val dimensions = d.path("dimensions").elements.asScala.map { d =>
            Dimension(
              d.path("name").asText(),
              d.path("length").asLong(),
              Option(d.get("coordinate_item")).map(_.asText),
              Option(d.get("unit")).map(_.asText),
            )
          }.toVector
          // Each field of the attributes object is kept as its raw JSON node. The result is an
          // empty map when the descriptor has no attributes.
          def attrs() =
            Option(d.get("attributes"))
              .map(_.fields.asScala.map(x => x.getKey -> x.getValue).toMap)
              .getOrElse(Map())
          ArrayDescriptor(dimensions, NumericEncoding(
            d.path("data_type").asText(),
            if (order == "little") ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN,
          ), attrs())
        case "bytes" => BytesDescriptor(d.path("media_type").asText("application/octet-stream"))
        case "records" => new RecordsDescriptor(schema, dictionaries)
        case "sequence" => SequenceDescriptor(d.path("alphabet").asText(), Option(d.get("attributes"))
          .map(_.fields.asScala.map(x => x.getKey -> x.getValue).toMap)
          .getOrElse(Map()))
        case x => throw new IllegalArgumentException(s"no block helper for view: $x")
      }
      // The cast is unchecked, so the caller's K is not verified against the view actually chosen.
      out.start(description.asInstanceOf[DataDescriptor[K]])
    }

    // K is erased here so that each branch below can pass its own chunk type to the same consumer.
    private def emit(value: Any): Unit = out.asInstanceOf[DataConsumer[Any]].accept(value)

    override def accept(batch: ArrowBatch): Unit = {
      val root = batch.root
      description match {
        // A records batch is emitted whole, as one RecordBatch, together with its dictionaries.
        case _: RecordsDescriptor => emit(RecordBatch(root, batch.dictionaries))
        case _: BytesDescriptor =>
          val v = root.getVector("data").asInstanceOf[VarBinaryVector]
          // Each row becomes one chunk spanning its full byte array, and a null row stops the
          // whole batch.
          for (i <- 0 until root.getRowCount) {
            require(!v.isNull(i), "null byte chunk")
            val b = v.get(i)
            emit(ByteChunk(b, 0, b.length))
          }
        case description: SequenceDescriptor =>
          def text(name: String, i: Int) = root.getVector(name).asInstanceOf[VarCharVector].getObject(i).toString
          for (i <- 0 until root.getRowCount)
            emit(SequenceChunk(
              text("id", i),
              root.getVector("offset").asInstanceOf[BigIntVector].get(i),
              text("symbols", i),
              root.getVector("last").asInstanceOf[BitVector].get(i) != 0,
              if (root.getVector("description").isNull(i)) None else Some(text("description", i)),
            ))
        case description: ArrayDescriptor =>
          def longs(name: String, i: Int) = root.getVector(name).asInstanceOf[ListVector].getObject(i).asScala
            .map(_.asInstanceOf[Number].longValue).toVector
          for (i <- 0 until root.getRowCount) {
            val section = ArraySection(longs("origin", i), longs("shape", i), longs("stride", i))
            section.validate(description.dimensions)
            val values = root.getVector("values").asInstanceOf[ListVector]
            val begin = values.getElementStartIndex(i)
            val end = values.getElementEndIndex(i)
            // The size is computed as a Long so it can be bounds-checked before toInt. For
            // example, elements 10 until 16 with 4 bytes per value give 6 * 4 = 24 bytes.
            val size = (end.toLong - begin) * description.encoding.bytesPerValue
            require(size >= 0 && size <= ArrowRepresentations.MaxBlockBytes, "array block too large")
            val bytes = ByteBuffer.allocate(size.toInt).order(description.encoding.byteOrder)
            val data = values.getDataVector
            for (j <- begin until end) {
              require(!data.isNull(j), "null array element requires explicit mask representation")
              // Unsigned values are written with the same bit width as signed ones. Any vector
              // type not listed raises a MatchError.
              data match {
                case v: TinyIntVector => bytes.put(v.get(j))
                case v: UInt1Vector => bytes.put(v.get(j))
                case v: SmallIntVector => bytes.putShort(v.get(j))
                case v: UInt2Vector => bytes.putShort(v.get(j).toShort)
                case v: IntVector => bytes.putInt(v.get(j))
                case v: UInt4Vector => bytes.putInt(v.get(j))
                case v: BigIntVector => bytes.putLong(v.get(j))
                case v: UInt8Vector => bytes.putLong(v.get(j))
                case v: Float4Vector => bytes.putFloat(v.get(j))
                case v: Float8Vector => bytes.putDouble(v.get(j))
              }
            }
            // Flipping sets the limit to the bytes written and the position to zero, so the chunk
            // reads from the start.
            bytes.flip()
            emit(ArrayChunk(section, description.encoding, bytes))
          }
        // This is reached when accept runs before start, because the description is still null.
        case _ => throw new IllegalArgumentException("missing block descriptor")
      }
    }
  }
}

/*
 * Defines the descriptors, selections and chunks for two data views: numeric arrays and symbol
 * sequences. Each case class checks its arguments when it is built, so invalid values fail at
 * construction with IllegalArgumentException. An ArraySection is checked against a descriptor's
 * dimensions only when validate is called. An ArrayChunk ties a section's shape to the exact byte
 * size of its payload, and ScientificViews names the two view types with their selection classes.
 */
package xstream.data

import java.nio.{ByteBuffer, ByteOrder}
import com.fasterxml.jackson.databind.JsonNode

/** Numeric payload encoding for array chunks. */
final case class NumericEncoding(dataType: String, byteOrder: ByteOrder) {
  /**
   * An unknown dataType throws here, so every constructed encoding has a width of 1, 2, 4 or 8
   * bytes.
   */
  val bytesPerValue: Int = dataType match {
    case "uint8" | "int8" => 1
    case "uint16" | "int16" => 2
    case "uint32" | "int32" | "float32" => 4
    case "uint64" | "int64" | "float64" => 8
    case _ => throw new IllegalArgumentException("unsupported scientific numeric encoding")
  }
  require(byteOrder ne null, "byte order required")
}

final case class Dimension(name: String, length: Long, coordinateItem: Option[String] = None, unit: Option[String] = None) {
  // A zero length is allowed and gives an empty dimension.
  require(name.nonEmpty && length >= 0, "invalid dimension")
  coordinateItem.foreach(LogicalPath.validate)
}

final case class ArraySection(origin: Vector[Long], shape: Vector[Long], stride: Vector[Long]) {
  require(origin.size == shape.size && shape.size == stride.size, "array section rank mismatch")
  // A shape of zero is allowed, but a stride must be at least one.
  require(origin.forall(_ >= 0) && shape.forall(_ >= 0) && stride.forall(_ > 0), "invalid array section")

  def validate(dimensions: Vector[Dimension]): Unit = {
    require(dimensions.size == shape.size, "array section rank mismatch")
    dimensions.indices.foreach { i =>
      // An origin equal to the length is allowed for an empty section.
      require(origin(i) <= dimensions(i).length, "array origin out of bounds")
      // BigInt avoids Long overflow; length 10, origin 2, shape 3, stride 4 gives last index 10,
      // which is rejected.
      if (shape(i) > 0) require(BigInt(origin(i)) + BigInt(shape(i) - 1) * BigInt(stride(i)) < BigInt(dimensions(i).length),
        "array section out of bounds")
    }
  }
}

final case class ArrayDescriptor(dimensions: Vector[Dimension], encoding: NumericEncoding,
                                 attributes: Map[String, JsonNode] = Map.empty)
    extends DataDescriptor[ArrayChunk] { require(dimensions ne null, "array dimensions required") }

final case class ArrayChunk(section: ArraySection, encoding: NumericEncoding, values: ByteBuffer) {
  // The byte count is bytesPerValue times every extent, so float32 with shape [2,3] needs 24
  // remaining bytes. A rank-0 shape needs exactly one value.
  require(section.shape.foldLeft(BigInt(encoding.bytesPerValue))(_ * BigInt(_)) == values.remaining,
    "array payload size mismatch")
}

final case class SequenceSelection(ids: Set[String] = Set.empty, offset: Long = 0L, length: Option[Long] = None) {
  require(ids.forall(_.nonEmpty) && offset >= 0 && length.forall(_ >= 0), "invalid sequence selection")
}

final case class SequenceDescriptor(alphabet: String, attributes: Map[String, JsonNode] = Map.empty)
    extends DataDescriptor[SequenceChunk] { require(alphabet.nonEmpty, "sequence alphabet required") }

final case class SequenceChunk(id: String, offset: Long, symbols: CharSequence, last: Boolean,
                               description: Option[String] = None) {
  // The symbols may be empty but not null.
  require(id.nonEmpty && offset >= 0 && (symbols ne null), "invalid sequence chunk")
}

final case class ArraySelection(section: Option[ArraySection] = None)

object ScientificViews {
  val Arrays = new DataViewType[ArraySelection]("array")
  val Sequences = new DataViewType[SequenceSelection]("sequence")
}

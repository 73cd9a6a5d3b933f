/*
 * Describes an array view: it parses and renders an origin/shape/stride selection as JSON, checks
 * that selection against dimensions read from an Arrow schema's stream descriptor, and previews
 * batches row by row with capped value lists. selection and selectionJson map between JSON and
 * ArraySelection, and an empty object stands for no section.
 */
package xstream.data.scientific

import xstream.data.*
import xstream.data.Data.mapper
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.complex.*
import org.apache.arrow.vector.types.pojo.Schema
import scala.jdk.CollectionConverters.*

final class ArrayViewSupport extends DataViewSupport:
  type Selection = ArraySelection
  val id: String = "array-v1"
  val kind: DataViewType[ArraySelection] = ScientificViews.Arrays

  override def selectionSchema: JsonNode = Authoring.schema(
    """"origin":{"type":"array","items":{"type":"integer","minimum":0}},"shape":{"type":"array","items":{"type":"integer","minimum":0}},"stride":{"type":"array","items":{"type":"integer","minimum":1}}"""
  )

  /**
   * Dimension names and lengths come from the descriptor's dimensions array; a selection without a
   * section is not checked at all.
   */
  override def validateSelection(s: ArraySelection, schema: Schema): Unit =
    val d = ArrowStreamMetadata.descriptor(schema)
    val dimensions =
      d.path("dimensions").elements.asScala.map(n =>
        Dimension(n.path("name").asText, n.path("length").asLong)
      ).toVector
    s.section.foreach(_.validate(dimensions))

  override def preview(batch: ArrowBatch, maxRows: Int, maxValues: Int): Vector[JsonNode] =
    val root = batch.root
    (0 until math.min(root.getRowCount, maxRows)).map { i =>
      val n = Json.obj()
      Vector("origin", "shape", "stride").foreach(name =>
        n.set(name, mapper.valueToTree(root.getVector(name).getObject(i)))
      )
      val list = root.getVector("values").asInstanceOf[ListVector]
      // A row's values are the list vector's child entries from start to end; e.g. start 10, end
      // 25 and maxValues 8 read entries 10 to 17 and set values_truncated to true.
      val start = list.getElementStartIndex(i)
      val end = list.getElementEndIndex(i)
      val values = n.putArray("values")
      (start until math.min(end, start + maxValues)).foreach { j =>
        list.getDataVector.getObject(j) match
          // NaN and infinities are written as text because JSON numbers cannot hold them.
          case f: java.lang.Float if !java.lang.Float.isFinite(f) =>
            values.add(f.toString)
          case d: java.lang.Double if !java.lang.Double.isFinite(d) =>
            values.add(d.toString)
          case v => values.add(mapper.valueToTree[JsonNode](v))
      }
      n.put("values_truncated", end - start > maxValues)
      n: JsonNode
    }.toVector

  override def selection(n: JsonNode): ArraySelection =
    Json.fields(n, Set("origin", "shape", "stride"))
    // An empty object yields no section, which selectionJson turns back into an empty object.
    ArraySelection(if n.size == 0 then None else Some(Json.section(n)))

  override def selectionJson(s: ArraySelection): JsonNode =
    s.section.map(Json.section).getOrElse(Json.obj())

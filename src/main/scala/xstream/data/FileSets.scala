/*
 * Rebuilds whole files from an Arrow stream of path, offset, data and last rows, and pairs rebuilt
 * files by extension. foreachFile checks the stream's schema, then appends each row's bytes to one
 * buffer shared across batches, so a file's rows must arrive together and in offset order. When a
 * row is flagged last, the buffered bytes go to the callback and the buffer is reset. pairs groups
 * named byte arrays by stem, and FilesViewSupport exposes the view with an empty selection and a
 * row preview.
 */
package xstream.data

import scala.jdk.CollectionConverters.*
import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.{VarCharVector, BigIntVector, VarBinaryVector, BitVector}
import org.apache.arrow.vector.types.pojo.{Schema, Field, FieldType, ArrowType}
import java.nio.charset.StandardCharsets.UTF_8
import java.io.ByteArrayOutputStream

/** Stream original items as ordered byte chunks without interpreting file formats. */
object FileSets:
  val View = DataViewType[Unit]("files")
  /**
   * Four non-nullable columns, labelled with the view name "files" and metadata saying rows are
   * ordered by path and then offset.
   */
  val schema = ArrowStreamMetadata.schema(Schema(List(
    new Field("path", FieldType.notNullable(ArrowType.Utf8.INSTANCE), null),
    new Field("offset", FieldType.notNullable(ArrowType.Int(64, true)), null),
    new Field("data", FieldType.notNullable(ArrowType.Binary.INSTANCE), null),
    new Field("last", FieldType.notNullable(ArrowType.Bool.INSTANCE), null)
  ).asJava), "files", Data.mapper.createObjectNode().put("ordering", "path,offset").put("content", "original item bytes"))

  /**
   * The limit must fit in an Int because the buffer is one in-memory byte array; the default is 16
   * MiB.
   */
  def foreachFile(stream: ArrowDataStream, maxFileBytes: Long = 16L * 1024 * 1024)(onFile: (String, Array[Byte]) => Unit): Unit =
    require(maxFileBytes >= 0 && maxFileBytes <= Int.MaxValue, "invalid file size limit")
    // Holds the path of the file being built, or null between files; buffer holds that file's
    // bytes so far.
    var current: String | Null = null
    var buffer = new ByteArrayOutputStream()
    // Rows are checked one by one: a 10-byte row at offset 0 must be followed by a row of the same
    // path at offset 10. Paths such as "/a", "a//b", "./a" or "a/" are rejected.
    try stream.consume(new ArrowConsumer:
      def start(streamSchema: Schema, dictionaries: org.apache.arrow.vector.dictionary.DictionaryProvider): Unit =
        require(ArrowStreamMetadata.view(streamSchema) == "files" && ArrowStreamMetadata.logical(streamSchema) == ArrowStreamMetadata.logical(FileSets.schema), "expected files view")
      def accept(batch: ArrowBatch): Unit =
        val root = batch.root
        val paths = root.getVector("path").asInstanceOf[VarCharVector]
        val offsets = root.getVector("offset").asInstanceOf[BigIntVector]
        val data = root.getVector("data").asInstanceOf[VarBinaryVector]
        val last = root.getVector("last").asInstanceOf[BitVector]
        for i <- 0 until root.getRowCount do
          val path = new String(paths.get(i), UTF_8)
          require(path.nonEmpty && !path.startsWith("/") && !path.split("/", -1).exists(x => x.isEmpty || x == "." || x == ".."), "invalid files path")
          if current == null then current = path
          require(current == path && offsets.get(i) == buffer.size, "unordered files stream")
          val bytes = data.get(i)
          require(buffer.size.toLong + bytes.length <= maxFileBytes, "file exceeds files view memory limit")
          buffer.write(bytes)
          if last.get(i) != 0 then
            onFile(path, buffer.toByteArray)
            current = null
            buffer = new ByteArrayOutputStream())
    finally stream.close()
    // Runs only after the stream ends normally; a non-null path means the last file never got a
    // row flagged last.
    require(current == null, "unterminated files stream")

  /** Pair files by stem, requiring exactly one file with each of the two extensions per stem. */
  def pairs(files: Iterable[(String, Array[Byte])], left: String, right: String): Vector[(String, Array[Byte], Array[Byte])] =
    require(left.nonEmpty && right.nonEmpty && left != right, "invalid file pair extensions")
    val all = files.toVector
    // Distinct names mean each stem's two entries can only be one file of each extension.
    require(all.map(_._1).distinct.size == all.size, "duplicate files path")
    all.groupBy { case (name, _) =>
      val dot = name.lastIndexOf('.')
      // The dot must come after the last slash, so "a/b.txt" gives stem "a/b" while "d.x/file" is
      // rejected.
      require(dot > name.lastIndexOf('/') && dot >= 0, s"file has no extension: $name")
      name.substring(0, dot)
    }.toVector.sortBy(_._1).map { case (stem, entries) =>
      // With left "jpg" and right "json", stem "x" needs exactly "x.jpg" and "x.json"; "x.png"
      // with "x.jpg" fails in one.
      require(entries.size == 2, s"unexpected file for $stem")
      def one(ext: String) =
        val matches = entries.filter(_._1 == s"$stem.$ext")
        require(matches.size == 1, s"missing or duplicate $ext file for $stem")
        matches.head._2
      (stem, one(left), one(right))
    }

final class FilesViewSupport extends DataViewSupport:
  type Selection = Unit
  val id = "files-v1"
  val kind = FileSets.View
  /**
   * Only an empty JSON object is accepted, because the view has nothing to select.
   */
  def selection(json: JsonNode): Unit = require(json != null && json.isObject && json.size == 0, "files selection must be empty")
  def selectionJson(value: Unit): JsonNode = Data.mapper.createObjectNode()
  /**
   * Shows at most maxRows rows and gives each row's byte count instead of its data.
   */
  override def preview(batch: ArrowBatch, maxRows: Int, maxValues: Int): Vector[JsonNode] =
    val root = batch.root
    (0 until math.min(maxRows, root.getRowCount)).map(i =>
      Data.mapper.createObjectNode()
        .put("path", root.getVector("path").getObject(i).toString)
        .put("offset", root.getVector("offset").asInstanceOf[BigIntVector].get(i))
        .put("bytes", root.getVector("data").asInstanceOf[VarBinaryVector].getValueLength(i))
        .put("last", root.getVector("last").asInstanceOf[BitVector].get(i) != 0)).toVector

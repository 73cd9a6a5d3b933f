/*
 * Opens a FITS file by copying the source to a local file, reading every HDU up front and exposing
 * each HDU as an entry named /hdu followed by its position. Image HDUs with at least one axis
 * offer an array view. Binary tables whose columns map to an Arrow schema offer a records view.
 * Other HDUs are listed with no views. Array reads split the selected region into sections bounded
 * by chunk_bytes and fill a big-endian buffer for each section through the HDU tiler. Table reads
 * copy rows into one reused VectorSchemaRoot, batch by batch. The Fits handle and the materialized
 * lease are closed together, either when setup fails or when the returned access is closed.
 */
package xstream.data.fits

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets
import com.fasterxml.jackson.databind.JsonNode
import nom.tam.fits.{BinaryTableHDU, Fits, ImageHDU}
import org.apache.arrow.vector._
import org.apache.arrow.vector.complex.ListVector
import org.apache.arrow.vector.types.FloatingPointPrecision
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}
import scala.jdk.CollectionConverters._
import xstream.data._

/** Bounded FITS streaming. */
final class FitsFormat extends StructuredFileHandler {
  val id = "fits"
  val extensions = Set("fits", "fit", "fts")

  /**
   * Compares the first six bytes as ASCII against SIMPLE. Input shorter than six bytes decodes to
   * a shorter string and so never matches.
   */
  override def signatureMatches(b: Array[Byte]): Boolean =
    new String(b, 0, math.min(b.length, 6), StandardCharsets.US_ASCII) == "SIMPLE"

  /**
   * Column selection is rejected outright, and chunk_bytes is the only parameter allowed. When
   * present, chunk_bytes must be a Number whose long value lies between 8 and
   * DataViewSupports.MaxBlockBytes inclusive.
   */
  override def validateOptions(o: FileOptions): Unit = {
    require(
      o.columns.isEmpty && o.parameters.keySet.subsetOf(Set("chunk_bytes")),
      "invalid FITS options"
    )
    o.parameters
      .get("chunk_bytes")
      .foreach(v =>
        require(
          v.isInstanceOf[Number] &&
            v.asInstanceOf[Number].longValue >= 8L &&
            v.asInstanceOf[Number].longValue <= DataViewSupports.MaxBlockBytes,
          "invalid FITS chunk size"
        )
      )
  }

  /**
   * A positive BITPIX is an integer width in bits and a negative one is an IEEE float width, so
   * -32 gives float32 and 8 gives uint8. The byte order is always big-endian.
   */
  private def encoding(h: ImageHDU): NumericEncoding = NumericEncoding(
    h.getBitPix match {
      case 8   => "uint8"
      case 16  => "int16"
      case 32  => "int32"
      case 64  => "int64"
      case -32 => "float32"
      case -64 => "float64"
      case _   => throw new IllegalArgumentException("unsupported FITS BITPIX")
    },
    ByteOrder.BIG_ENDIAN
  )

  /**
   * Serializes every header card as text into a JSON array, next to the HDU position and a values
   * marker of raw. Image descriptors and table schema metadata both carry this map.
   */
  private def attrs(h: nom.tam.fits.BasicHDU[_], index: Int): Map[String, JsonNode] = {
    val cards = Data.mapper.createArrayNode()
    val it = h.getHeader.iterator()
    while (it.hasNext) cards.add(it.next.toString)
    Map(
      "header_cards" -> cards,
      "hdu_index" -> Data.mapper.getNodeFactory.numberNode(index),
      "values" -> Data.mapper.getNodeFactory.textNode("raw")
    )
  }

  /**
   * Byte maps to an unsigned 8-bit type, which write fills through UInt1Vector with a 0xff mask.
   */
  private def scalar(c: Class[_]): ArrowType =
    if (c == classOf[Byte]) new ArrowType.Int(8, false)
    else if (c == classOf[Short]) new ArrowType.Int(16, true)
    else if (c == classOf[Int]) new ArrowType.Int(32, true)
    else if (c == classOf[Long]) new ArrowType.Int(64, true)
    else if (c == classOf[Float]) new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE)
    else if (c == classOf[Double]) new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)
    else if (c == classOf[Boolean]) new ArrowType.Bool
    else if (c == classOf[String]) new ArrowType.Utf8
    else throw new IllegalArgumentException("unsupported FITS column type")

  /**
   * Yields None when a column is variable-size or complex, when its row length exceeds limit, when
   * its base type has no scalar mapping, or when names repeat or there are no columns. Each of
   * these raises IllegalArgumentException, which is caught below.
   */
  private def tableSchema(
      h: BinaryTableHDU,
      index: Int,
      limit: Int
  ): Option[Schema] = try {
    val fields = (0 until h.getNCols).map { i =>
      val d = h.getColumnDescriptor(i)
      require(
        !d.isVariableSize && !d.isComplex && d.rowLen <= limit,
        "unsupported or oversized FITS table cell"
      )
      // A missing or blank name falls back to a positional name such as column3. A header name
      // that equals such a fallback fails the distinct-name check below.
      val n = Option(h.getColumnName(i)).filter(_.nonEmpty).getOrElse("column" + i)
      val base = if (d.isString) classOf[String] else d.getBase
      // A singleton string column stays a plain Utf8 field. Otherwise each axis of the entry shape
      // adds one list level; for example, shape (2, 3) gives List of List of scalar.
      val shape = if (d.isString && d.isSingleton) Vector.empty[Int] else d.getEntryShape.toVector
      // One nested list level per remaining axis of the cell shape.
      def field(name: String, depth: Int): Field =
        if (depth < shape.size)
          new Field(name, FieldType.nullable(new ArrowType.List),
            List(field("item", depth + 1)).asJava)
        else new Field(name, FieldType.nullable(scalar(base)), null)
      field(n, 0)
    }
    require(
      fields.nonEmpty && fields.map(_.getName).distinct.size == fields.size,
      "invalid FITS table columns"
    )
    Some(new Schema(
      fields.asJava,
      Map("fits.metadata" -> Data.mapper.writeValueAsString(attrs(h, index).asJava)).asJava
    ))
  } catch {
    case _: IllegalArgumentException => None
  }

  /**
   * Fills one cell recursively. For a list vector, the array elements are written into the child
   * data vector from the offset returned by startNewValue, so nested arrays follow the nested list
   * fields. A null value marks the row null at any depth.
   */
  private def write(v: FieldVector, row: Int, value: Any): Unit = {
    if (value == null) v.setNull(row)
    else {
      if (v.isInstanceOf[ListVector]) {
        require(value.getClass.isArray, "FITS cell shape does not match schema")
        val count = java.lang.reflect.Array.getLength(value)
        val l = v.asInstanceOf[ListVector]
        val at = l.startNewValue(row)
        (0 until count).foreach(i =>
          write(l.getDataVector, at + i, java.lang.reflect.Array.get(value, i))
        )
        l.endValue(row, count)
      } else
        v match {
        case x: TinyIntVector   => x.setSafe(row, value.asInstanceOf[Number].byteValue)
        // Masks to 0..255 so that bytes with the high bit set are stored as unsigned values.
        case x: UInt1Vector     => x.setSafe(row, value.asInstanceOf[Number].byteValue & 0xff)
        case x: SmallIntVector  => x.setSafe(row, value.asInstanceOf[Number].shortValue)
        case x: IntVector       => x.setSafe(row, value.asInstanceOf[Number].intValue)
        case x: BigIntVector    => x.setSafe(row, value.asInstanceOf[Number].longValue)
        case x: Float4Vector    => x.setSafe(row, value.asInstanceOf[Number].floatValue)
        case x: Float8Vector    => x.setSafe(row, value.asInstanceOf[Number].doubleValue)
        case x: BitVector       => x.setSafe(row, if (value.asInstanceOf[Boolean]) 1 else 0)
        case x: VarCharVector   => x.setSafe(row, value.toString.getBytes(StandardCharsets.UTF_8))
        case _ => throw new IllegalArgumentException("unsupported FITS table vector")
      }
    }
  }

  def openStructure(
      source: ByteSource,
      options: FileOptions,
      context: DatasetContext,
      check: () => Unit
  ): DatasetAccess = {
    validateOptions(options)
    check()

    // The FITS library reads from a File, so the source is first materialized. The lease is
    // released if the constructor throws.
    val lease = ByteSource.materialize(source, check)
    val file =
      try new Fits(lease.path.toFile)
      catch {
        case t: Throwable =>
          lease.close()
          throw t
      }

    try {
      // The block budget defaults to 65536 bytes. Validation checks the range on the long value,
      // while intValue is used here.
      val maxBytes = options.parameters
        .get("chunk_bytes")
        .map(_.asInstanceOf[Number].intValue)
        .getOrElse(65536)
      // Reads all HDUs eagerly, checking for cancellation before each one is stored, and stops
      // with an error past 10000 HDUs.
      val hdus = scala.collection.mutable.ArrayBuffer.empty[nom.tam.fits.BasicHDU[_]]
      var next = file.readHDU()
      while (next != null) {
        check()
        require(hdus.size < 10000, "too many FITS HDUs")
        hdus += next
        next = file.readHDU()
      }

      // The code pairs the first entry of getAxes with the highest axis number. For three axes it
      // reads CTYPE3, CTYPE2 and CTYPE1 for names, falling back to axis3 and so on, and reads the
      // matching CUNIT keys for units.
      def dimensions(h: ImageHDU): Vector[Dimension] = {
        val n = Option(h.getAxes).map(_.toVector).getOrElse(Vector.empty)
        n.zipWithIndex.map { case (s, index) =>
          val axis = n.size - index
          Dimension(
            Option(h.getHeader.getStringValue("CTYPE" + axis)).filter(_.nonEmpty).getOrElse("axis" + axis),
            s,
            None,
            Option(h.getHeader.getStringValue("CUNIT" + axis))
          )
        }
      }

      // Table schemas are built once, keyed by HDU position, and shared by the entry list and the
      // record reader.
      val tables = hdus.zipWithIndex.collect { case (h: BinaryTableHDU, i) =>
        i -> tableSchema(h, i, maxBytes)
      }.toMap

      new StructuredDataAccess(source, context.byteChunk) {
        override val entries: Vector[Item] = hdus.zipWithIndex.map {
          case (h: ImageHDU, i) if dimensions(h).nonEmpty =>
            Item("/hdu" + i, "fits-hdu", None, views = Some(List("array")), recordCount = None)
          case (h: BinaryTableHDU, i) if tables(i).nonEmpty =>
            Item(
              "/hdu" + i,
              "fits-hdu",
              tables(i),
              views = Some(List("records")),
              recordCount = Some(h.getNRows.toLong)
            )
          case (_, i) => Item("/hdu" + i, "fits-hdu", None, views = Some(Seq.empty), recordCount = None)
        }.toVector

        override def content[S](path: String, kind: DataViewType[S]): Option[DataView[S]] = {
          // The path must be /hdu followed by a valid position. Any other text fails in toInt or
          // in the buffer lookup.
          val index = path.stripPrefix("/hdu").toInt
          hdus(index) match {
            case h: ImageHDU =>
              val dims = dimensions(h)
              val e = encoding(h)
              val metadata = attrs(h, index)
              DataViews.when(kind, ScientificViews.Arrays)(DataViews.blocks[ArrayChunk, ArraySelection] { (request, c, out) =>
                check()
                c.check()
                out.start(ArrayDescriptor(dims, e, metadata))
                ArrayBlocks
                  .sections(ArrayBlocks.selected(request, dims), dims, e, maxBytes) { section =>
                    check()
                    c.check()
                    // When every stride is 1, one tiler call returns the whole section as a flat
                    // array. Strided sections instead fetch each value as a 1-element tile.
                    val contiguous = section.stride.forall(_ == 1L)
                    val tile =
                      if (contiguous)
                        h.getTiler.getTile(
                          section.origin.map(Math.toIntExact).toArray,
                          section.shape.map(Math.toIntExact).toArray
                        )
                      else null
                    // The element count and the buffer size use exact arithmetic, so an oversized
                    // section throws instead of wrapping.
                    val count = section.shape.foldLeft(1L)(Math.multiplyExact).toInt
                    val buffer =
                      ByteBuffer
                        .allocate(Math.multiplyExact(count, e.bytesPerValue))
                        .order(e.byteOrder)
                    (0 until count).foreach { i =>
                      c.check()
                      val n =
                        if (contiguous) java.lang.reflect.Array.get(tile, i).asInstanceOf[Number]
                        else {
                          // Strided sections are read one value at a time.
                          var linear = i.toLong
                          val origin = Array.fill(section.shape.size)(0)
                          section.shape.indices.reverse.foreach { axis =>
                            origin(axis) = Math.toIntExact(
                              section.origin(axis) +
                                linear % section.shape(axis) * section.stride(axis)
                            )
                            linear /= section.shape(axis)
                          }
                          java.lang.reflect
                            .Array.get(h.getTiler.getTile(origin, Array.fill(origin.length)(1)), 0)
                            .asInstanceOf[Number]
                        }
                      // Each type name that encoding can produce has a case here, so the match is
                      // complete.
                      e.dataType match {
                        case "uint8"   => buffer.put(n.byteValue)
                        case "int16"   => buffer.putShort(n.shortValue)
                        case "int32"   => buffer.putInt(n.intValue)
                        case "int64"   => buffer.putLong(n.longValue)
                        case "float32" => buffer.putFloat(n.floatValue)
                        case "float64" => buffer.putDouble(n.doubleValue)
                      }
                    }
                    // Flipping makes the buffer readable from position 0 up to count times the
                    // value width.
                    buffer.flip()
                    c.check()
                    out.accept(ArrayChunk(section, e, buffer))
                  }
              })
            case h: BinaryTableHDU =>
              DataViews.when(kind, DataViews.Records)(DataViews.blocks[RecordBatch, Scan] { (scan, c, out) =>
                val schema = tables(index).get
                ScanStreams.stream(
                  scan,
                  c.allocator,
                  BatchStreams.records(out, c.check))(
                  receiver => {
                    val root = VectorSchemaRoot.create(schema, c.allocator)
                    try {
                      receiver.start(root)
                      var at = 0
                      // The NAXIS1 header value gives the row width in bytes. For example, 65536 /
                      // 200 = 327 rows; with a batch size of 1024 the batch holds 327 rows. The
                      // batch never holds fewer than one row.
                      val rowsPerBatch = math.max(
                        1,
                        math.min(
                          context.batchSize,
                          maxBytes / math.max(1, h.getHeader.getIntValue("NAXIS1", 1))
                        )
                      )
                      while (at < h.getNRows) {
                        check()
                        c.check()
                        // The same root is cleared and reallocated for every batch. putNext hands
                        // each batch on before the next one overwrites it.
                        root.clear()
                        root.allocateNew()
                        val n = math.min(rowsPerBatch, h.getNRows - at)
                        (0 until n).foreach { row =>
                          (0 until h.getNCols).foreach { col =>
                            c.check()
                            var value = h.getElement(at + row, col)
                            val f = root.getVector(col)
                            // A scalar column can return its cell as a 1-element array, which is
                            // unwrapped here. Longer arrays are rejected.
                            if (!f.isInstanceOf[ListVector] && value != null && value.getClass.isArray) {
                              require(java.lang.reflect.Array.getLength(value) == 1, "non-scalar FITS cell")
                              value = java.lang.reflect.Array.get(value, 0)
                            }
                            write(f, row, value)
                          }
                        }
                        root.setRowCount(n)
                        receiver.putNext()
                        at += n
                      }
                    }
                    finally {
                      // The root is released after the last batch, or when reading or writing a
                      // cell throws.
                      root.close()
                    }
                  }
                )
              })
            case _ => None
          }
        }

        // The lease is released even when closing the Fits handle throws.
        override def close(): Unit =
          try file.close()
          finally lease.close()
      }
    } catch {
      // A failure during setup releases both resources before the error propagates.
      case t: Throwable =>
        try file.close()
        finally lease.close()
        throw t
    }
  }
}

/*
 * Infers an Arrow schema from sampled rows and writes row values into Arrow vectors under that
 * schema. The private classifier maps each value to one of four type labels or "null".
 * `inferSchema` turns those labels into nullable fields through `field`. `fill` then writes each
 * cell through `set`, which checks the value against the vector type, so a schema inferred from
 * the sample can still reject later rows.
 */
package xstream.data

import org.apache.arrow.vector._
import org.apache.arrow.vector.types.FloatingPointPrecision
import org.apache.arrow.vector.types.pojo._
import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters._

/** Inference and filling for records data. */
object Records {

  /** A closeable source of records data. */
  trait Rows extends AutoCloseable {

    /** The column names of each row. */
    def names: Seq[String]

    /** The row data. */
    def iterator: Iterator[Seq[Any]]
  }

  /**
   * Native values are classified by runtime type and strings by content, so "false" is "bool",
   * "-42" is "int64", ".5" and "1e5" are "float64", and "abc" is "utf8".
   */
  private def kind(v: Any) = v match {
    case null => "null"
    case _: Boolean => "bool"
    case _: Long => "int64"
    case _: Double => "float64"
    case s: String if s == "true" || s == "false" => "bool"
    // A digit string too long for a Long, such as twenty nines, fails `toLong` and is classed as
    // "utf8" rather than "int64".
    case s: String if s.matches("[-+]?\\d+") =>
      try { s.toLong; "int64" }
      catch { case _: NumberFormatException => "utf8" }
    case s: String if s.matches("[-+]?(?:\\d+\\.\\d*|\\d*\\.\\d+)(?:[eE][-+]?\\d+)?|[-+]?\\d+[eE][-+]?\\d+") =>
      "float64"
    case _: String => "utf8"
  }

  /** Create [[org.apache.arrow.vector.types.pojo.Field]]. */
  def field(name: String, kind: String): Field = {
    val tpe = kind match {
      case "string" | "utf8" => new ArrowType.Utf8
      case "float64" => new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)
      case "bool" => new ArrowType.Bool
      case "int64" => new ArrowType.Int(64, true)
      case other => throw new IllegalArgumentException(s"unsupported schema type $other")
    }
    new Field(name, FieldType.nullable(tpe), null)
  }

  /** Infer [[org.apache.arrow.vector.types.pojo.Schema]]. */
  def inferSchema(r: Rows, batchSize: Int, sample: Int, explicit: Option[Schema] = None): Schema = {
    require(batchSize > 0 && sample > 0)
    try {
      explicit match {
        case Some(s) =>
          // Only column names and their order are compared; the explicit field types are trusted
          // as given.
          require(s.getFields.asScala.map(_.getName).toSeq == r.names, "SCHEMA_CONFLICT: explicit columns do not match")
          s
        case None =>
          // Each column starts as "null", takes the kind of its first non-null value, and any
          // later non-null value of a different kind fails with SCHEMA_CONFLICT; for example, "1"
          // followed by "1.5" conflicts.
          val types = Array.fill(r.names.size)("null")
          // At most batchSize × sample rows are read; `multiplyExact` throws rather than wrapping
          // if that product overflows an Int.
          r.iterator.take(Math.multiplyExact(batchSize, sample)).foreach {
            _.zipWithIndex.foreach { case (v, i) =>
              val t = kind(v)
              if (types(i) == "null") types(i) = t
              else require(t == "null" || t == types(i), s"SCHEMA_CONFLICT: ${r.names(i)}; specify explicit schema")
            }
          }
          // A column that held only nulls within the sample defaults to a string field.
          new Schema(r.names.zip(types).map(p => field(p._1, if (p._2 == "null") "utf8" else p._2)).asJava)
      }
    } finally r.close()
  }

  /** Set vector element. */
  def set(v: FieldVector, i: Int, value: Any): Unit =
    // Nulls bypass the kind checks, so any column accepts them.
    if (value == null) v.setNull(i) else
    try v match {
      case v: BigIntVector =>
        require(kind(value) == "int64")
        v.setSafe(i, value.toString.toLong)
      case v: Float8Vector =>
        // A double column also accepts integer values, which are converted through their string
        // form, for example 3 becomes 3.0.
        require(Set("int64", "float64")(kind(value)))
        v.setSafe(i, value.toString.toDouble)
      case v: BitVector =>
        require(kind(value) == "bool")
        v.setSafe(i, if (value.toString == "true") 1 else 0)
      case v: VarCharVector => v.setSafe(i, value.toString.getBytes(StandardCharsets.UTF_8))
      case _ => throw new IllegalArgumentException("unsupported Arrow type")
    } catch {
      // Any check or conversion failure is rethrown as a SCHEMA_CONFLICT that names the column.
      case e: Exception =>
        throw new IllegalArgumentException(s"SCHEMA_CONFLICT: ${v.getName}; specify explicit schema", e);
    }

  /** Populate record batch. */
  def fill(root: VectorSchemaRoot, rows: Seq[Seq[Any]]): Unit = {
    // Clearing and reallocating before writing lets the same root be refilled for every batch.
    root.clear
    root.allocateNew
    rows.zipWithIndex.foreach { case (row, i) =>
      // Values are paired with vectors by position; a row with more values than vectors has the
      // extra ones dropped by `zip`.
      root.getFieldVectors.asScala.zip(row).foreach { case (v, x) => set(v, i, x) }
    }
    root.setRowCount(rows.size)
  }
}

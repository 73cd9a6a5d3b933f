package xstream.data

import org.apache.arrow.vector.{UInt1Vector, UInt2Vector, UInt4Vector, UInt8Vector, VectorSchemaRoot}
import org.apache.arrow.vector.types.TimeUnit as ArrowTimeUnit
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}

import java.time.*
import scala.jdk.CollectionConverters.*

/** A [[Scan]] bound to a [[Schema]], meaning that columns are now zero-indexed integers and literals have been
  * converted to the column type.
  *
  * @param scan Scan object with limit/projection/predicate.
  * @param schema Expected schema for records.
  */
final class BoundScan(scan: Scan, schema: Schema) {
  /**
   * None means the result is unknown because a compared value is null; it is not the same as
   * false.
   */
  private type Test = (VectorSchemaRoot, Int) => Option[Boolean]

  private val fields: Vector[Field] = schema.getFields.asScala.toVector
  // Lookups by name take the first match, so a duplicate name would make column references
  // ambiguous.
  require(fields.map(_.getName()).distinct.size == fields.size, "records schema has duplicate columns")

  /** Returns the field index iff the field name exactly matches. */
  private def index(name: String): Int = {
    val i = fields.indexWhere(_.getName() == name)
    require(i >= 0, s"unknown column: $name")
    i
  }

  /** Subset of field indices in-scan. */
  val indices: Seq[Int] = scan.columns.map(_.map(index)).getOrElse(fields.indices)

  // NB: Preserves the custom metadata.
  /** Apply the projection to the schema. */
  val outputSchema: Schema = new Schema(indices.map(fields).asJava, schema.getCustomMetadata)

  /** Cast the literal to the column type. */
  private def literal(l: Literal, t: ArrowType): Any = {
    def invalid: Nothing = throw new IllegalArgumentException("literal type does not match column")

    t match {
      case t: ArrowType.Int =>
        if (l.kind != "integer") invalid
        val n       = BigInt(l.value)
        val bits    = t.getBitWidth
        // Signed 8-bit accepts -128 up to 127 (limit 7, so n < 128); unsigned 8-bit accepts 0 up
        // to 255.
        val minimum = if (t.getIsSigned) -(BigInt(1) << bits - 1) else BigInt(0)
        val limit   = if (t.getIsSigned) bits - 1 else bits
        require(n >= minimum && n < (BigInt(1) << limit), "integer literal out of range")
        BigDecimal(n)
      case t: ArrowType.Decimal =>
        if (!Set("integer", "decimal")(l.kind)) invalid
        val n     = BigDecimal(l.value)
        // Trailing zeros are stripped before checking, e.g. "100" becomes 1E+2 (scale -2,
        // precision 1), which counts as 3 integer digits.
        val exact = n.bigDecimal.stripTrailingZeros()
        // Zero is accepted for any precision and scale.
        require(
          n.signum == 0 ||
            (exact.scale <= t.getScale && exact.precision - exact.scale <= t.getPrecision - t.getScale),
          "decimal literal out of range",
        )
        n
      case _: ArrowType.FloatingPoint =>
        // NB: No support for +/-Inf or NaN right now.
        if (!Set("integer", "float", "decimal")(l.kind)) invalid
        val n = l.value.toDouble
        require(n.isFinite, "floating literal must be finite")
        n
      case _: ArrowType.Utf8 =>
        if (l.kind != "string") invalid
        l.value
      case _: ArrowType.Bool =>
        // Only lowercase "true" or "false" are accepted; toBoolean alone would also accept other
        // casings.
        if (l.kind != "boolean" || !Set("true", "false")(l.value)) invalid
        l.value.toBoolean
      case _: ArrowType.Date =>
        if (l.kind != "date") invalid
        LocalDate.parse(l.value)
      case t: ArrowType.Timestamp if t.getTimezone == null =>
        // Timestamp w/o timezone (local).
        if (l.kind != "datetime") invalid
        LocalDateTime.parse(l.value)
      case _: ArrowType.Timestamp =>
        // Timestamp w/ timezone (UTC conversion).
        if (l.kind != "timestamp") invalid
        Instant.parse(l.value)
      case _ => throw new IllegalArgumentException("unsupported predicate column type")
    }
  }

  /** Convert from Java value to Scala comparable type. */
  private def normalized(v: Any, t: ArrowType): Any = if (v == null) null else t match {
    // Int and Decimal columns both become BigDecimal, so they compare directly with the BigDecimal
    // literals.
    case _: ArrowType.Int | _: ArrowType.Decimal =>
      // Normalize to BigDecimal representation.
      BigDecimal(v.toString)
    case _: ArrowType.FloatingPoint =>
      v.asInstanceOf[Number].doubleValue()
    case _: ArrowType.Utf8 =>
      v.toString
    case _: ArrowType.Date =>
      // NB: Timestamps get represented as LocalDateTime; narrowly cast to LocalDate.
      v match {
        case v: LocalDateTime => v.toLocalDate
        case v: Number        => LocalDate.ofEpochDay(v.longValue())
        case _                => LocalDate.parse(v.toString)
      }
    case t: ArrowType.Timestamp if t.getTimezone == null =>
      // Timestamp without timezone (LocalDateTime).
      v.asInstanceOf[LocalDateTime]
    case t: ArrowType.Timestamp =>
      // Timestamp with timezone (Instant).
      v match {
        case v: Number =>
          // Example: MILLISECOND -1500 gives floorDiv -2 and floorMod 500, so -2 s + 500,000,000
          // ns = -1.5 s.
          val unitsPerSecond: Long = t.getUnit match {
            case ArrowTimeUnit.SECOND      => 1
            case ArrowTimeUnit.MILLISECOND => 1_000
            case ArrowTimeUnit.MICROSECOND => 1_000_000
            case _                         => 1_000_000_000
          }
          // NB: Timestamps can be negative which should floor to previous second.
          Instant.ofEpochSecond(Math.floorDiv(v.longValue(), unitsPerSecond), Math.floorMod(v.longValue(), unitsPerSecond) * (1_000_000_000 / unitsPerSecond))
        // A zoneless value in a zoned column is read as UTC.
        case v: LocalDateTime  => v.toInstant(ZoneOffset.UTC)
        case v: ZonedDateTime  => v.toInstant()
        case v: OffsetDateTime => v.toInstant()
      }
    case _ => v
  }

  private def compare(a: Any, b: Any): Int = (a, b) match {
    case (a: BigDecimal, b: BigDecimal)       => a.compare(b)
    // Checking == first makes 0.0 equal -0.0, which Double.compare would treat as different.
    case (a: Double, b: Double)               => if (a == b) 0 else java.lang.Double.compare(a, b)
    case (a: String, b: String)               =>
      // Compare by code points.
      val (xs, ys) = (a.codePoints().toArray, b.codePoints().toArray)
      xs.zip(ys).iterator.map { case (x, y) => java.lang.Integer.compare(x, y) }.find(_ != 0).getOrElse(java.lang.Integer.compare(xs.length, ys.length))
    case (a: Boolean, b: Boolean)             => java.lang.Boolean.compare(a, b)
    case (a: LocalDate, b: LocalDate)         => a.compareTo(b)
    case (a: LocalDateTime, b: LocalDateTime) => a.compareTo(b)
    case (a: Instant, b: Instant)             => a.compareTo(b)
  }

  // Bound the predicate complexity to reduce processing time.
  private var nodes: Int = 0

  /* Test whether a record matches the provided predicate. */
  private def bind(p: Predicate, depth: Int): Test = {
    // nodes counts across the whole tree, not per branch.
    nodes += 1
    require(depth <= 32 && nodes <= 1024, "predicate is too complex")

    p.op match {
      case "or" | "and" | "not" =>
        require(
          p.column.isEmpty && p.values.isEmpty
            && (if (p.op == "not") p.children.size == 1 else p.children.size >= 2),
          "invalid boolean predicate",
        )
        // Children are bound up front, so invalid sub-predicates fail at bind time rather than per
        // row.
        val cs = p.children.map(bind(_, depth + 1))

        { (root, row) =>
          val vs = cs.map(_(root, row))
          p.op match {
            // Three-valued logic: one definite result decides the outcome; otherwise any unknown
            // child makes the result unknown.
            case "or"  => if (vs.contains(Some(true))) Some(true) else if (vs.contains(None)) None else Some(false)
            case "and" => if (vs.contains(Some(false))) Some(false) else if (vs.contains(None)) None else Some(true)
            case "not" => vs.head.map(!_)
          }
        }

      case op =>
        require(
          Set("eq", "ne", "lt", "le", "gt", "ge", "in", "is_null", "is_not_null")(op),
          "unknown predicate operator",
        )
        require(p.children.isEmpty, "invalid predicate children")
        val i = index(p.column)
        val t = fields(i).getType
        val nullCheck = op == "is_null" || op == "is_not_null"
        // "in" accepts 0 to 10,000 values; null checks take none; comparisons take exactly one.
        val validCount = if (nullCheck) p.values.isEmpty else if (op == "in") p.values.size <= 10_000 else p.values.size == 1
        require(validCount, "invalid predicate literals")
        val values = p.values.map(literal(_, t))

        { (root, row) =>
          val vector = root.getVector(i)
          if (nullCheck) Some(if (op == "is_null") vector.isNull(row) else !vector.isNull(row))
          else if (op == "in" && values.isEmpty) Some(false)
          else if (vector.isNull(row)) None
          else {
            // Unsigned cells are read by their unsigned value; getObject gives a signed number, or a
            // character for 16 bits.
            val a = normalized(vector match {
              case u: UInt1Vector => u.getObjectNoOverflow(row); case u: UInt2Vector => u.get(row).toInt
              case u: UInt4Vector => u.getObjectNoOverflow(row); case u: UInt8Vector => u.getObjectNoOverflow(row)
              case _ => vector.getObject(row) }, t)

            /** True iff comparison is satisfied. */
            def test(b: Any, operation: String): Boolean = a match {
              // A NaN cell satisfies only "ne".
              case a: Double if a.isNaN => operation == "ne"
              case _ =>
                val c = compare(a, b)
                operation match {
                  case "eq" => c == 0
                  case "ge" => c >= 0
                  case "gt" => c > 0
                  case "le" => c <= 0
                  case "lt" => c < 0
                  case "ne" => c != 0
                }
            }

            if (op == "in") Some(values.exists(b => test(b, "eq")))
            else Some(test(values.head, op))
          }
        }
    }
  }

  /**
   * Must stay after fields and nodes, since class-body initializers run top to bottom.
   */
  private val test: Option[Test] = scan.predicate.map(bind(_, 0))

  /** Whether a row matches the predicate. */
  def matches(root: VectorSchemaRoot, row: Int): Boolean = test.forall(_(root, row).contains(true))
}

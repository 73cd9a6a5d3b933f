/*
 * Exposes the tables of one JDBC schema as Arrow record batches and as an Arrow IPC byte stream.
 * Each public SqlAdapter call opens its own read-only, non-autocommit connection and checks the
 * table name against the filtered table listing. It closes the connection when the call ends.
 * stream maps result-set metadata to an Arrow schema and fills one reused VectorSchemaRoot with at
 * most batchSize rows at a time. It calls start once and emit per batch, with ready before
 * execution and before each batch. SqlAdapter.bytes writes those batches through an
 * ArrowStreamWriter into a fixed buffer handed out as chunks, and SqlDatasetAccess routes listing,
 * counts, views and scans onto these methods.
 */
package xstream.data.files

import java.io.{FileNotFoundException, OutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{Connection, DriverManager, ResultSet, ResultSetMetaData, Types}
import java.time.{Instant, LocalDate, OffsetDateTime, ZoneOffset}
import java.util.Properties
import scala.jdk.CollectionConverters.*
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{BigIntVector, BitVector, DateDayVector, DecimalVector, FieldVector, Float8Vector, TimeMicroVector, TimeStampMicroTZVector, TimeStampMicroVector, VarBinaryVector, VarCharVector, VectorSchemaRoot}
import org.apache.arrow.vector.ipc.ArrowStreamWriter
import org.apache.arrow.vector.types.{DateUnit, FloatingPointPrecision, TimeUnit}
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}
import xstream.data.*
import xstream.data.DataViews.*

/** Adapts a JDBC database as a read-only collection of Arrow tables. */
class SqlAdapter(config: SqlConfig, batchSize: Int) extends DataSetAdapter {
  import SqlAdapter.*
  // With zero the inner row loop in stream would never run, so the result set would never be
  // exhausted and the outer loop would not end.
  require(batchSize > 0)

  /**
   * Credentials are added only when configured. If setting read-only or autocommit fails, the
   * connection is closed before the error propagates.
   */
  private def connection(): Connection = {
    val props = new Properties()
    config.user.foreach(props.setProperty("user", _))
    config.password.foreach(props.setProperty("password", _))
    val c = DriverManager.getConnection(config.url, props)
    try { c.setReadOnly(true); c.setAutoCommit(false); c }
    catch { case t: Throwable => c.close(); throw t }
  }

  /**
   * Each call gets a fresh connection, closed in finally even when f throws; no connection is
   * shared between calls.
   */
  private def withConnection[A](f: Connection => A): A = {
    val c = connection()
    try f(c) finally c.close()
  }

  /**
   * A configured schema takes precedence; otherwise the driver's current schema is used, which may
   * be null, hence the check in tableNames.
   */
  private def schemaName(c: Connection): String = config.schema.getOrElse(c.getSchema)

  private def tableNames(c: Connection): Seq[String] = {
    val schema = schemaName(c)
    require(schema != null && schema.nonEmpty, "SQL schema must be configured for this driver")
    // All schemas in the current catalog are listed and then filtered here by exact schema match;
    // both type labels are requested because drivers name ordinary tables differently.
    val rs = c.getMetaData.getTables(c.getCatalog, null, "%", Array("TABLE", "BASE TABLE"))
    try {
      val names = Vector.newBuilder[String]
      while (rs.next()) {
        val name = rs.getString("TABLE_NAME")
        // A table is kept only if its name passes validName and, when a table list is configured,
        // appears in it.
        if (rs.getString("TABLE_SCHEM") == schema && validName(name) && config.tables.forall(_.contains(name)))
          names += name
      }
      // Duplicates are dropped and names sorted so listing order does not depend on the driver.
      names.result().distinct.sorted
    } finally rs.close()
  }

  /**
   * Only names returned by tableNames ever reach SQL text; others fail with FileNotFoundException.
   * Embedded quote characters are doubled, so with quote " the table a"b becomes "a""b", giving
   * "schema"."table".
   */
  private def qualified(c: Connection, item: String): String = {
    require(validName(item), "invalid SQL table name")
    if (!tableNames(c).contains(item)) throw new FileNotFoundException(s"SQL table not found: $item")
    val quote = c.getMetaData.getIdentifierQuoteString.trim
    require(quote.nonEmpty, "JDBC driver must support quoted identifiers")
    def quoted(s: String): String = quote + s.replace(quote, quote + quote) + quote
    quoted(schemaName(c)) + "." + quoted(item)
  }

  private def describe(c: Connection, item: String): Item = {
    val name = qualified(c, item)
    val statement = c.createStatement()
    try {
      statement.setQueryTimeout(config.queryTimeoutSeconds)
      // The false predicate returns no rows, so only column metadata is fetched to build the
      // schema.
      val rs = statement.executeQuery(s"SELECT * FROM $name WHERE 1=0")
      val arrowSchema = try schema(rs.getMetaData) finally rs.close()
      Item(
        path = item,
        format = "sql",
        schema = Some(arrowSchema),
        views = Some(Seq("records", "bytes"))
      )
    } finally statement.close()
  }

  def count(item: String): Long = withConnection { c =>
    val name = qualified(c, item)
    val statement = c.createStatement()
    try {
      statement.setQueryTimeout(config.queryTimeoutSeconds)
      val result = statement.executeQuery(s"SELECT COUNT(*) FROM $name")
      // COUNT(*) yields one row; the require turns a missing row into an error instead of reading
      // an absent value.
      try { require(result.next(), "record count unavailable"); result.getLong(1) } finally result.close()
    }
    finally statement.close()
  }

  def describe(item: String): Item = withConnection(describe(_, item))

  /**
   * One connection serves every table; a single column with an unsupported type makes schema throw
   * and fails the whole listing.
   */
  def list(): Seq[Item] = withConnection { c =>
    tableNames(c).map(describe(c, _))
  }

  def stream(
    item: String,
    allocator: BufferAllocator,
    scan: Option[Scan] = None
  )(start: VectorSchemaRoot => Unit, emit: VectorSchemaRoot => Unit, ready: () => Unit): Unit = withConnection { c =>
    val name = qualified(c, item)
    val quote = c.getMetaData.getIdentifierQuoteString.trim
    def quoted(s: String): String = quote + s.replace(quote, quote + quote) + quote
    // The scan plan is built from the described schema with the same quoting function and supplies
    // the column list, WHERE clause, parameter binding and optional row limit.
    val plan = scan.map(SqlScanPlan.build(_, describe(c, item).schema.get, quoted))
    val st = c.prepareStatement(
      s"SELECT ${plan.map(_.columns).getOrElse("*")} FROM $name${plan.map(_.where).getOrElse("")}",
      ResultSet.TYPE_FORWARD_ONLY,
      ResultSet.CONCUR_READ_ONLY
    )
    try {
      st.setFetchSize(config.fetchSize)
      st.setQueryTimeout(config.queryTimeoutSeconds)
      // ready runs before parameters are bound and the query executes, so a caller can stop the
      // work before any database query runs.
      ready()
      plan.foreach { p => p.bind(st); p.maxRows.foreach(st.setMaxRows) }
      val rs = st.executeQuery()
      try {
        // The root comes from the executed query's metadata, so with a projected scan it holds
        // only the selected columns, in result order.
        val root = VectorSchemaRoot.create(schema(rs.getMetaData), allocator)
        try {
          // start sees the root once; every batch clears and refills that same root, so emit must
          // use the data before returning.
          start(root)
          var done = false
          while (!done) {
            ready()
            root.clear(); root.allocateNew()
            var row = 0
            // With batchSize 2 and 5 rows, batches of 2, 2 and 1 are emitted. With exactly 4 rows
            // the last pass reads none and, because row is 0, emits nothing.
            while (row < batchSize && !done) {
              if (rs.next()) {
                // Vectors follow the result-set column order, and JDBC columns are 1-based, hence
                // col + 1.
                root.getFieldVectors.asScala.zipWithIndex.foreach {case (v, col) =>set(v, row, rs, col + 1)}
                row += 1
              } else done = true
            }
            if (row > 0) { root.setRowCount(row); emit(root) }
          }
        } finally root.close()
      } finally rs.close()
    } finally st.close()
  }
}

object SqlAdapter {
  /**
   * Rejects empty names, path separators, the names . and .., and control characters.
   */
  def validName(s: String): Boolean = s.nonEmpty &&
    !s.contains("/") && !s.contains("\\") && s != "." && s != ".." && !s.exists(_.isControl)

  def schema(meta: ResultSetMetaData): Schema = {
    val fields = (1 to meta.getColumnCount).map { i =>
      val arrowType = meta.getColumnType(i) match {
        case Types.BOOLEAN | Types.BIT => new ArrowType.Bool
        // Every integer width widens to signed 64-bit, and every floating type below becomes a
        // double.
        case Types.TINYINT | Types.SMALLINT | Types.INTEGER | Types.BIGINT => new ArrowType.Int(64, true)
        case Types.REAL | Types.FLOAT | Types.DOUBLE =>
          new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)
        case Types.DECIMAL | Types.NUMERIC =>
          val precision = meta.getPrecision(i)
          val scale = meta.getScale(i)
          // Precision is capped at 38 digits, the range of 128-bit Arrow decimals, and scale must
          // lie between 0 and precision.
          require(precision > 0 && precision <= 38 && scale >= 0 && scale <= precision,
            "unsupported SQL decimal precision/scale")
          new ArrowType.Decimal(precision, scale, 128)
        case Types.CHAR | Types.VARCHAR | Types.LONGVARCHAR | Types.NCHAR | Types.NVARCHAR |
          Types.LONGNVARCHAR => new ArrowType.Utf8
        case Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY => new ArrowType.Binary
        case Types.DATE => new ArrowType.Date(DateUnit.DAY)
        case Types.TIME => new ArrowType.Time(TimeUnit.MICROSECOND, 64)
        case Types.TIMESTAMP => new ArrowType.Timestamp(TimeUnit.MICROSECOND, null)
        // Zoned timestamps are stored as UTC instants; plain timestamps carry no zone.
        case Types.TIMESTAMP_WITH_TIMEZONE => new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC")
        case _ => throw new IllegalArgumentException(s"unsupported SQL type for column ${meta.getColumnLabel(i)}: " +
          meta.getColumnTypeName(i))
      }
      new Field(
        meta.getColumnLabel(i),
        new FieldType(meta.isNullable(i) != ResultSetMetaData.columnNoNulls, arrowType, null),
        null
      )
    }
    new Schema(fields.asJava)
  }

  private def micros(t: Instant): Long =
    // Whole seconds and truncated microseconds are combined: -0.5 s has epochSecond -1 and nano
    // 500000000, giving -1000000 + 500000 = -500000. Overflow throws ArithmeticException.
    Math.addExact(Math.multiplyExact(t.getEpochSecond, 1_000_000L), t.getNano / 1_000)

  def set(v: FieldVector, row: Int, rs: ResultSet, col: Int): Unit =
    // NULL is detected with getObject first because primitive getters return 0 or false for SQL
    // NULL. setSafe grows the vector as rows are added.
    if (rs.getObject(col) == null) v.setNull(row) else v match {
      case v: BigIntVector => v.setSafe(row, rs.getLong(col))
      case v: Float8Vector => v.setSafe(row, rs.getDouble(col))
      case v: BitVector => v.setSafe(row, if (rs.getBoolean(col)) 1 else 0)
      case v: VarCharVector => v.setSafe(row, rs.getString(col).getBytes(UTF_8))
      case v: VarBinaryVector => v.setSafe(row, rs.getBytes(col))
      case v: DecimalVector => v.setSafe(row, rs.getBigDecimal(col))
      case v: DateDayVector => v.setSafe(row, Math.toIntExact(rs.getObject(col, classOf[LocalDate]).toEpochDay))
      // Nanoseconds of day are truncated to microseconds.
      case v: TimeMicroVector => v.setSafe(row, rs.getObject(col, classOf[java.time.LocalTime]).toNanoOfDay / 1_000)
      case v: TimeStampMicroTZVector =>
        v.setSafe(row, micros(rs.getObject(col, classOf[OffsetDateTime]).toInstant))
      case v: TimeStampMicroVector =>
        // The local date-time is read as a UTC wall-clock value, without any zone conversion.
        v.setSafe(row, micros(rs.getObject(col, classOf[java.time.LocalDateTime]).toInstant(ZoneOffset.UTC)))
      case _ => throw new IllegalArgumentException("unsupported SQL Arrow vector")
    }

  /** Streams a SQL table as Arrow IPC bytes in chunks of at most chunkSize bytes. */
  def bytes(
    sql: SqlAdapter,
    item: String,
    allocator: BufferAllocator,
    chunkSize: Int,
    listener: DataConsumer[ByteChunk],
    ready: () => Unit
  ): Unit = {
    require(chunkSize > 0, "byte chunk size must be positive")
    var writer: ArrowStreamWriter = null
    var aborted = false
    // Buffers encoded bytes and hands each full buffer to the listener. The same array is passed
    // every time and overwritten after accept returns.
    val out = new OutputStream {
      val buffer = new Array[Byte](chunkSize)
      var used = 0
      override def write(b: Int): Unit = if (!aborted) {
        buffer(used) = b.toByte
        used += 1
        // Every chunk except possibly the last is exactly chunkSize bytes. With chunkSize 4 and 10
        // bytes written, two 4-byte chunks go out and 2 bytes wait for flush.
        if (used == buffer.length) flush()
      }
      override def write(b: Array[Byte], offset: Int, length: Int): Unit = if (!aborted) {
        var pos = offset
        var left = length
        while (left > 0) {
          val n = math.min(left, buffer.length - used)
          System.arraycopy(b, pos, buffer, used, n)
          used += n; pos += n; left -= n
          if (used == buffer.length) flush()
        }
      }
      // ready is checked before each chunk is delivered.
      override def flush(): Unit = if (!aborted && used > 0) {
        ready(); listener.accept(new ByteChunk(buffer, 0, used)); used = 0
      }
    }
    try {
      listener.start(new BytesDescriptor("application/vnd.apache.arrow.stream"))
      sql.stream(item, allocator)(
        r => { writer = new ArrowStreamWriter(r, null, out); writer.start() },
        _ => writer.writeBatch(), ready
      )
      // end writes the end-of-stream marker, and flush then delivers the remaining partial chunk.
      writer.end()
      out.flush()
    } finally { aborted = true; if (writer != null) writer.close() }
  }
}

/** Dataset access backed by a SQL adapter. */
class SqlDatasetAccess(sql: SqlAdapter, byteChunk: Int) extends BatchDatasetAccess {
  def list(): Seq[Item] = sql.list()
  /**
   * Only the root path is listable, and it lists every table.
   */
  def list(path: String): Seq[Item] = { require(path == "/", "listing requires root"); list() }
  def describe(path: String): Item = sql.describe(path)
  def count(path: String): Option[Long] = Some(sql.count(path))
  override protected def batchViews(path: String): Option[Seq[String]] = Some(Seq("records", "bytes"))
  override def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] =
    // Byte requests are served by SqlAdapter.bytes, using the consumer's allocator and its check
    // as the ready callback.
    if (kind eq Bytes) Some(DataViews.blocks[ByteChunk, AllBytes.type]((_, c, o) =>
      SqlAdapter.bytes(sql, path, c.allocator, byteChunk, o, c.check)).asInstanceOf[DataView[S]])
    else super.view(path, kind)

  override def readScan(path: String, request: Scan, allocator: BufferAllocator,
      listener: BatchReceiver, ready: () => Unit): Unit =
    // The scan request is also passed to the SQL query, so projection, filtering and row limits
    // run in the database before ScanStreams receives batches.
    ScanStreams.stream(request, allocator, listener) { filtered =>
      sql.stream(path, allocator, Some(request))(r => filtered.start(r), _ => filtered.putNext(), ready)
    }
  def read(path: String, view: String, allocator: BufferAllocator, listener: BatchReceiver,
      ready: () => Unit): Unit = {
    require(Set("records", "bytes")(view), "invalid view"); ready()
    // Only "records" is streamed here; completed is signalled only after stream returns normally.
    if (view == "records") { sql.stream(path, allocator)(r => listener.start(r), _ => listener.putNext(), ready); listener.completed() }
    else throw new IllegalArgumentException("unsupported stream view")
  }
}

/*
 * Encodes a stream of Arrow record batches as newline-delimited JSON, one object per row, and
 * hands the bytes to a listener in chunks of at most chunkSize bytes. encode passes the caller's
 * reader a wrapping consumer: its start validates the schema and opens one Jackson generator over
 * a buffering output stream, and accept writes every row, resolving dictionary-encoded columns
 * through the descriptor's dictionaries. write turns each cell into JSON recursively. The check
 * callback runs before each buffer copy, chunk hand-off and row, and the finally block stops all
 * later output.
 */
package xstream.data

import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}

import java.io.OutputStream
import java.math.{BigDecimal => JBigDecimal, BigInteger => JBigInteger}
import java.time.temporal.{TemporalAccessor, TemporalAmount}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.types.pojo.Field
import org.apache.arrow.vector.util.Text
import scala.jdk.CollectionConverters.{IterableHasAsScala, ListHasAsScala, MapHasAsScala}

object RecordJsonl:
  private val factory = new JsonFactory()

  /**
   * Throws IllegalArgumentException for any value type not matched here.
   */
  private def write(g: JsonGenerator, value: Any): Unit = value match
    case null => g.writeNull()
    case x: Boolean => g.writeBoolean(x)
    case x: Byte => g.writeNumber(x.toInt)
    case x: Short => g.writeNumber(x.toInt)
    case x: Int => g.writeNumber(x)
    case x: Long => g.writeNumber(x)
    case x: JBigDecimal => g.writeNumber(x)
    case x: JBigInteger => g.writeNumber(x)
    // JSON has no NaN or infinity, so such values become strings, e.g. Float.NaN is written as
    // "NaN".
    case x: Float => if x.isFinite then g.writeNumber(x) else g.writeString(x.toString)
    case x: Double => if x.isFinite then g.writeNumber(x) else g.writeString(x.toString)
    case x: Array[Byte] => g.writeBinary(x)
    case x: Text => g.writeString(x.toString)
    case x: CharSequence => g.writeString(x.toString)
    case x: TemporalAccessor => g.writeString(x.toString)
    case x: TemporalAmount => g.writeString(x.toString)
    case x: java.util.Map[?, ?] =>
      g.writeStartObject()
      x.asScala.foreach:
        // A non-string key throws after the object's opening brace has already been written.
        case (name: String, value) =>
          g.writeFieldName(name)
          write(g, value)
        case _ => throw new IllegalArgumentException("JSONL object keys must be strings")
      g.writeEndObject()
    case x: java.lang.Iterable[?] =>
      g.writeStartArray()
      x.asScala.foreach(write(g, _))
      g.writeEndArray()
    case x => throw new IllegalArgumentException(s"unsupported JSONL value type: ${x.getClass.getName}")

  /**
   * The reader must call start on the consumer before any accept, and only once.
   */
  def encode(listener: DataConsumer[ByteChunk], check: () => Unit, chunkSize: Int = 65536)(read: DataConsumer[RecordBatch] => Unit): Unit =
    require(chunkSize > 0, "byte chunk size must be positive")
    // Shared by the sink, the consumer and the finally block.
    var dictionaries: DictionaryProvider | Null = null
    var generator: JsonGenerator | Null = null
    var ended = false
    var aborted = false

    // Collects the JSON output into chunks of chunkSize bytes; ignores writes once aborted.
    val sink = new OutputStream:
      private val buffer = new Array[Byte](chunkSize)
      private var used = 0
      override def write(b: Int): Unit = write(Array(b.toByte), 0, 1)
      override def write(bytes: Array[Byte], offset: Int, length: Int): Unit =
        if !aborted then
          var at = offset
          var left = length
          while left > 0 do
            check()
            // With chunkSize 65536, used 65000 and a 1000-byte write, 536 bytes fill the buffer
            // and are flushed, then the other 464 start a new chunk.
            val n = math.min(left, buffer.length - used)
            System.arraycopy(bytes, at, buffer, used, n)
            used += n
            at += n
            left -= n
            if used == buffer.length then flush()
      override def flush(): Unit =
        // An empty buffer never produces a zero-length chunk.
        if !aborted && used > 0 then
          check()
          // The same buffer array is passed in every chunk and refilled from position 0
          // afterwards.
          listener.accept(ByteChunk(buffer, 0, used))
          used = 0

    val wrapped = new DataConsumer[RecordBatch]:
      override def start(descriptor: DataDescriptor[RecordBatch]): Unit =
        val records = descriptor.asInstanceOf[RecordsDescriptor]
        val dict = records.dictionaries
        require(generator == null, "records stream started twice")
        def validateNested(f: Field): Unit =
          require(f.getDictionary == null, "nested dictionaries are unsupported in JSONL")
          val children = f.getChildren.asScala
          // Nested names become object keys, so duplicates would give repeated JSON keys; nested
          // dictionaries are rejected because accept resolves dictionaries only for top-level
          // columns.
          require(children.map(_.getName).distinct.size == children.size, "JSONL requires unique nested field names")
          children.foreach(validateNested)
        def validate(f: Field): Unit =
          f.getChildren.asScala.foreach(validateNested)
          if f.getDictionary != null then require(dict != null && dict.lookup(f.getDictionary.getId) != null, "missing JSONL dictionary")
        val fields = records.schema.getFields.asScala
        require(fields.map(_.getName).distinct.size == fields.size, "JSONL requires unique column names")
        fields.foreach(validate)
        // All validation runs before the listener starts, so a bad schema never starts the byte
        // stream.
        check()
        dictionaries = dict
        generator = factory.createGenerator(sink)
        // The generator must not close the sink or write closing brackets on close; the root
        // separator is cleared so the newline after each row is the only separator.
        generator.nn.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        generator.nn.disable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT)
        generator.nn.setRootValueSeparator(null)
        listener.start(BytesDescriptor("application/x-ndjson"))

      override def accept(batch: RecordBatch): Unit =
        val input = batch.root
        require(generator != null && !ended, "invalid records stream lifecycle")
        for row <- 0 until input.getRowCount do
          check()
          generator.nn.writeStartObject()
          input.getFieldVectors.asScala.foreach: v =>
            generator.nn.writeFieldName(v.getName)
            val raw = v.getObject(row)
            val encoding = v.getField.getDictionary
            // Dictionary-encoded columns hold an index into the dictionary's values.
            val value =
              if raw != null && encoding != null then
                val values = dictionaries.nn.lookup(encoding.getId).getVector
                val index = raw.asInstanceOf[Number].longValue
                // For example, index 3 in a 5-value dictionary reads values.getObject(3); a null
                // cell skips the lookup and stays null.
                require(index >= 0 && index < values.getValueCount, "invalid dictionary index")
                values.getObject(index.toInt)
              else raw
            write(generator.nn, value)
          generator.nn.writeEndObject()
          generator.nn.writeRaw('\n')
        // The generator flushes into the sink first, then the sink passes on its partial chunk, so
        // each batch is fully delivered before accept returns.
        generator.nn.flush()
        sink.flush()

    try
      read(wrapped)
      require(generator != null, "records stream has no descriptor")
      // Marking the stream ended makes any later accept call fail its lifecycle check.
      ended = true
      check()
      generator.nn.flush()
      sink.flush()
    finally
      // Set before close so that anything the generator writes while closing is discarded by the
      // sink.
      aborted = true
      if generator != null then generator.nn.close()

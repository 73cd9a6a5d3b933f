/*
 * Runs a group of operator steps inside one JVM, each on its own thread, and writes their events
 * as framed JSON headers with payloads to one output stream. Steps read either external Arrow
 * files listed in manifest.json or another step's output, which passes through a Link that hands
 * over one batch at a time. Every output frame and batch is checked for start/data/end order,
 * reported as a task_metric event, forwarded to any linked consumer and, for exported ports,
 * rewritten with the exported label. A shared failure slot and resource list let one thread's
 * error close all streams and interrupt the other threads, which poll active() while waiting.
 */
package xstream.operator.executors

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.ipc.{ArrowStreamReader, ArrowStreamWriter, ReadChannel}
import org.apache.arrow.vector.ipc.message.MessageSerializer
import org.apache.arrow.vector.VarBinaryVector
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, OutputStream}
import java.net.URLClassLoader
import java.nio.channels.Channels
import java.nio.file.{Files, Path}
import java.util.Base64
import java.util.concurrent.{ArrayBlockingQueue, CancellationException, CompletableFuture, ConcurrentHashMap, ConcurrentLinkedDeque, CountDownLatch, TimeUnit, TimeoutException}
import java.util.concurrent.atomic.AtomicReference
import scala.jdk.CollectionConverters._
import org.apache.arrow.vector.dictionary.{Dictionary, DictionaryProvider}
import xstream.data.{ArrowBatch, ArrowStreamMetadata, PluginSchemas}
import xstream.execution.{OperatorFrame, OperatorFrames}
import xstream.operator.{Operator, OperatorBatchInput, OperatorRunner}

private[executors] final class JvmGroupExecution(input: Path, output: OutputStream = System.out) {
  private val mapper = new ObjectMapper()
  private val group = mapper.readTree(Files.readAllBytes(input.resolve("group.json")))
  private val steps = group.path("steps").elements.asScala.toVector
  private val failure = new AtomicReference[Throwable]()
  private val threads = new java.util.concurrent.CopyOnWriteArrayList[Thread]()
  private val resources = new ConcurrentLinkedDeque[AutoCloseable]()
  private val allocator = new RootAllocator()
  /**
   * Maps each (task, port) pair listed under group outputs to its exported label; if two labels
   * name the same pair, toMap keeps the later one.
   */
  private val selected = group.path("outputs").fields.asScala.map { e =>
    (e.getValue.path("task").asText, e.getValue.path("port").asText) -> e.getKey
  }.toMap
  /**
   * Counted down once per exported port when its start frame is written, so it reaches zero only
   * after every exported header is out.
   */
  private val headers = new CountDownLatch(selected.size)
  /**
   * Keys "task/direction/port" whose start header declared the records representation; only these
   * get a row count in metrics.
   */
  private val recordPorts = ConcurrentHashMap.newKeySet[String]()

  /**
   * Locking on the output stream keeps frames from concurrent workers from interleaving; the
   * direct writes in run take the same lock.
   */
  private def event(h: JsonNode): Unit = output.synchronized {
    OperatorFrames.write(output, OperatorFrame(mapper.writeValueAsBytes(h)))
    output.flush()
  }

  private def state(task: String, value: String): Unit = event(mapper.createObjectNode()
    .put("type", "task_state").put("task", task).put("state", value).put("runtime_pid", ProcessHandle.current.pid))

  /**
   * payload_bytes is the frame payload length and phase is the header type. A data frame on a
   * records port is decoded as an Arrow stream that must hold a batch, and its row count is added.
   */
  private def observe(task: String, direction: String, port: String, f: OperatorFrame, h: JsonNode): Unit = {
    val n = mapper.createObjectNode()
      .put("type", "task_metric").put("task", task).put("direction", direction)
      .put("port", port).put("phase", h.path("type").asText).put("payload_bytes", f.data.length)
    val key = s"$task/$direction/$port"
    if (h.has("representation")) {
      n.put("representation", h.path("representation").asText)
      if (h.path("representation").asText == "records") recordPorts.add(key)
    }
    if (h.path("type").asText == "data" && recordPorts.contains(key)) {
      val reader = new ArrowStreamReader(new ByteArrayInputStream(f.data), allocator)
      try {
        require(reader.loadNextBatch(), "missing record batch")
        n.put("records", reader.getVectorSchemaRoot.getRowCount)
      } finally reader.close()
    }
    event(n)
  }

  /**
   * Called in every polling loop so a waiting thread stops on interruption or rethrows the first
   * recorded failure.
   */
  private def active(): Unit = {
    if (Thread.currentThread.isInterrupted) throw new InterruptedException()
    Option(failure.get).foreach(throw _)
  }

  /**
   * Only the first failure wins compareAndSet; that caller closes all registered resources,
   * ignoring close errors, and interrupts the other threads to unblock their waits. Later failures
   * are dropped.
   */
  private def fail(t: Throwable): Unit = if (failure.compareAndSet(null, t)) {
    resources.asScala.foreach(r => try r.close() catch { case _: Throwable => })
    threads.asScala.filterNot(_ == Thread.currentThread).foreach(_.interrupt())
  }

  private def thread(body: => Unit): Thread = {
    val t = new Thread(() => try body catch { case t: Throwable => fail(t) }, "dacp-in-process")
    t.setDaemon(true); threads.add(t); t.start(); t
  }

  private def schema(h: JsonNode) =
    MessageSerializer.deserializeSchema(new ReadChannel(Channels.newChannel(new ByteArrayInputStream(Base64.getDecoder.decode(h.path("schema").asText)))))
  /**
   * A contract cardinality also requires the items representation, and schemas are compared only
   * after ArrowStreamMetadata.logical; the contract's Base64 schema is wrapped in a node so
   * schema() decodes it like a header.
   */
  private def validate(c: JsonNode, h: JsonNode): Unit = {
    val repr = h.path("representation").asText
    require(c.path("representations").elements.asScala.exists(_.asText == repr), "group port representation mismatch")
    if (c.has("cardinality")) require(repr == "items" &&
      h.path("structure").path("cardinality") == c.path("cardinality"), "Item cardinality mismatch")
    val formats = c.path("formats")
    require(formats.isEmpty || formats.elements.asScala.exists(_.asText == h.path("format").asText), "group port format mismatch")
    if (c.has("schema")) {
      val left = ArrowStreamMetadata.logical(schema(h))
      val right = ArrowStreamMetadata.logical(schema(mapper.createObjectNode().put("schema", c.path("schema").asText)))
      require(left == right, "group port schema mismatch")
    }
  }

  /**
   * For in-memory batches payload_bytes is the summed buffer size of the field vectors, not a
   * serialized length.
   */
  private def batchMetric(task:String,direction:String,port:String,batch:ArrowBatch):Unit={
    val n=mapper.createObjectNode().put("type","task_metric").put("task",task)
      .put("direction",direction).put("port",port).put("phase","data")
      .put("payload_bytes",batch.root.getFieldVectors.asScala.map(_.getBufferSize.toLong).sum)
    if(recordPorts.contains(s"$task/$direction/$port")) n.put("records",batch.root.getRowCount)
    event(n)
  }

  def run(): Unit = {
    val work = Files.createTempDirectory("dacp-in-process-")
    val external = mapper.readTree(Files.readAllBytes(input.resolve("manifest.json"))).elements.asScala
      .map(n => n.path("port").asText -> n).toMap
    // Each binding naming a task becomes a link from (source task, source port) to (target step
    // id, target input port, Link), checked against the target's input contract.
    val links = steps.flatMap { s =>
      s.path("bindings").fields.asScala.filter(_.getValue.has("task")).map { e =>
        val b = e.getValue
        (b.path("task").asText, b.path("port").asText) ->
          (s.path("id").asText, e.getKey, new Link(s.path("inputs").path(e.getKey), s.path("id").asText, e.getKey))
      }
    }.toVector
    // One source port may feed only one consumer, since a Link takes one header and hands each
    // batch to one reader.
    require(links.map(_._1).distinct.size == links.size, "internal fan-out unsupported")
    val bySource = links.toMap
    val byTarget = links.map { case (_, v) => (v._1, v._2) -> v._3 }.toMap
    try {
      val operators = steps.map { s =>
        // Each step gets its own class loader over its artifact, registered so cleanup closes it.
        val loader = new URLClassLoader(Array(Path.of(s.path("artifact").asText).toUri.toURL), getClass.getClassLoader)
        resources.add(loader); val entry = s.path("entrypoint").asText
        // The entrypoint is first tried as a Scala object via MODULE$ on the class with a trailing
        // $; if that class is absent, the plain class's no-arg constructor is used.
        val value = try loader.loadClass(s"$entry$$").getField("MODULE$").get(null)
          catch { case _: ClassNotFoundException => loader.loadClass(entry).getDeclaredConstructor().newInstance() }
        require(value.isInstanceOf[Operator], "group operator must implement the SDK Operator contract")
        s.path("id").asText -> value.asInstanceOf[Operator]
      }.toMap
      val workers = steps.map { step =>
        thread {
          val id = step.path("id").asText
          val directory = Files.createDirectory(work.resolve(id))
          val manifest = mapper.createArrayNode()
          val batchInputs = scala.collection.mutable.Map.empty[String, OperatorBatchInput]
          val streams = step.path("bindings").fields.asScala.flatMap { e =>
            val port = e.getKey; val b = e.getValue
            val (meta, stream) = if (b.has("task")) {
              val link = byTarget(id, port); var h: JsonNode = null
              // Waits for the upstream start header in 100 ms slices, checking active() so a
              // failure elsewhere ends the wait.
              while (h == null) { active(); try h = link.metadata.get(100, TimeUnit.MILLISECONDS) catch { case _: TimeoutException => } }
              batchInputs(port) = link; h -> None
            } else {
              val h = external(b.path("port").asText); validate(step.path("inputs").path(port), h)
              val raw = Files.newInputStream(input.resolve(h.path("file").asText)); resources.add(raw); h -> Some(raw)
            }
            // Manifest entries copy the input headers with the step-local port and a port.arrow
            // file name; internal inputs get no stream and are read through batchInputs.
            val m = meta.deepCopy[com.fasterxml.jackson.databind.node.ObjectNode]()
            m.put("port", port).put("file", s"$port.arrow"); manifest.add(m); stream.map(port -> _)
          }.toMap
          Files.write(directory.resolve("manifest.json"), mapper.writeValueAsBytes(manifest))
          Files.write(directory.resolve("params.json"), mapper.writeValueAsBytes(step.path("params")))
          val ports = step.path("outputs").fieldNames.asScala.toSet
          var begun = Set.empty[String]; var ended = Set.empty[String]
          var portKinds = Map.empty[String, String]
          state(id, "running")
          OperatorRunner.runBatches(directory, directory.resolve("params.json"), batchInputs.toMap, streams,
            { f =>
              active(); val h = mapper.readTree(f.metadata); val port = h.path("port").asText; val key = (id, port)
              h.path("type").asText match {
                case "start" =>
                  // Per port the order must be one start, any data, then one end; for example a
                  // second start or data after end fails the step.
                  require(!begun.contains(port), "duplicate group start")
                  // Only declared exported ports are constrained by the group contract.
                  if (ports.contains(port)) validate(step.path("outputs").path(port), h); begun += port
                  portKinds = portKinds.updated(port, h.path("representation").asText)
                case "data" => require(begun.contains(port) && !ended.contains(port), "group data before metadata or after end")
                case "end" => require(begun.contains(port) && !ended.contains(port), "invalid group end"); ended += port
                case _ => throw new IllegalArgumentException("invalid group output event")
              }; observe(id, "outputs", port, f, h)
              // The linked consumer is fed before the exported copy is written; forwarding an end
              // blocks until the consumer's queue has room.
              bySource.get(key).foreach(_._3.sendHeader(f, h))
              selected.get(key).foreach { label =>
                val meta = h.deepCopy[com.fasterxml.jackson.databind.node.ObjectNode](); meta.put("port", label)
                // Non-start frames wait until every selected output has written its start.
                if(h.path("type").asText != "start") while (!headers.await(100,TimeUnit.MILLISECONDS)) active()
                output.synchronized { OperatorFrames.write(output, OperatorFrame(mapper.writeValueAsBytes(meta), f.data)); output.flush() }
                // Counting down after the write means frames waiting on the latch cannot overtake
                // any exported header.
                if(h.path("type").asText == "start") headers.countDown()
              }
            },
            { (port, batch) =>
              active(); val key = (id, port); require(begun.contains(port) && !ended.contains(port), "batch before metadata or after end")
              batchMetric(id,"outputs",port,batch)
              // sendBatch returns only once the consumer has released the batch, holding this
              // callback until then.
              bySource.get(key).foreach(_._3.sendBatch(batch))
              selected.get(key).foreach { label =>
                while(!headers.await(100,TimeUnit.MILLISECONDS)) active()
                // On a bytes port each row of the first vector becomes its own data frame, so a
                // three-row batch yields three frames; other ports send one full Arrow IPC stream
                // per batch.
                val chunks=if(portKinds(port)=="bytes"){
                  val vector=batch.root.getVector(0).asInstanceOf[VarBinaryVector]
                  (0 until batch.root.getRowCount).map(vector.get).toVector
                } else {
                  val bytes=new ByteArrayOutputStream(); val writer=new ArrowStreamWriter(batch.root,batch.dictionaries,bytes)
                  try { writer.start(); writer.writeBatch(); writer.end(); Vector(bytes.toByteArray) } finally writer.close()
                }
                chunks.foreach { chunk=>
                val h = mapper.createObjectNode().put("type", "data").put("port", label)
                output.synchronized { OperatorFrames.write(output, OperatorFrame(mapper.writeValueAsBytes(h), chunk)); output.flush() }
                }
              }
            })(operators(id).process)
          // Every started port must have ended and every declared output must have ended before
          // succeeded is reported.
          require(ended == begun && ports.subsetOf(ended), "incomplete group output"); state(id, "succeeded")
        }
      }
      // Joining in 100 ms slices with active() between them rethrows a failure from any thread
      // without waiting for the rest.
      workers.foreach { t => while (t.isAlive) { active(); t.join(100) } }
      threads.asScala.foreach { t => while (t.isAlive) { active(); t.join(100) } }; active()
    } catch { case t: Throwable => fail(t); throw t } finally {
      // Runs on success as well: resources close, live threads are interrupted and joined up to
      // one second each, and only then is the allocator closed.
      resources.asScala.foreach(r => try r.close() catch { case _: Throwable => })
      threads.asScala.foreach(t => if (t.isAlive) t.interrupt()); threads.asScala.foreach(_.join(1000))
      allocator.close(); val files = Files.walk(work)
      // Deepest paths go first so directories are empty when removed: work/a/manifest.json before
      // work/a, and work/a before work.
      try files.iterator.asScala.toVector.sortBy(_.getNameCount).reverse
        .foreach(path => Files.deleteIfExists(path)) finally files.close()
    }
  }

  /**
   * batch is None for the end marker; released is completed by the consumer once it has moved past
   * the transfer.
   */
  private final case class Transfer(batch: Option[ArrowBatch], released: CompletableFuture[Unit])
  /**
   * The producer thread calls sendHeader and sendBatch while the consumer thread reads through the
   * OperatorBatchInput methods; the link registers itself as a resource so fail() or cleanup
   * closes it and unblocks both sides.
   */
  private class Link(contract: JsonNode, task: String, port: String) extends OperatorBatchInput {
    val metadata = new CompletableFuture[JsonNode]()
    /**
     * Capacity one together with the release future makes each handoff synchronous, with at most
     * one batch in flight.
     */
    private val events = new ArrayBlockingQueue[Transfer](1)
    @volatile private var ended = false; private var current: Transfer = null
    private var header: JsonNode = null; private var empty: org.apache.arrow.vector.VectorSchemaRoot = null
    private var initial: ArrowStreamReader = null
    resources.add(this)
    /**
     * Dictionaries follow the batch being read; with no current batch they come from the start
     * payload's reader, which is null if the start had no payload.
     */
    private def currentDictionaries: DictionaryProvider =
      if(current!=null) current.batch.map(_.dictionaries).orNull else initial
    private val dictionaryProvider: DictionaryProvider = new DictionaryProvider {
      override def lookup(id: Long): Dictionary = {
        val p = currentDictionaries; if(p==null) null else p.lookup(id)
      }
      override def getDictionaryIds(): java.util.Set[java.lang.Long] = {
        val p = currentDictionaries
        if(p==null) java.util.Collections.emptySet[java.lang.Long]() else p.getDictionaryIds
      }
    }
    override def dictionaries: DictionaryProvider = dictionaryProvider
    /**
     * A start completes metadata, releasing the consumer worker waiting in run; a second start
     * fails because the future completes only once.
     */
    def sendHeader(f: OperatorFrame, h: JsonNode): Unit = { active()
      h.path("type").asText match {
        case "start" =>
          validate(contract, h); header = h
          // The start payload may carry an Arrow schema and dictionaries but no rows; its reader
          // stays open for dictionary lookups.
          if (f.data.nonEmpty) {
            initial = new ArrowStreamReader(new ByteArrayInputStream(f.data), allocator); initial.getVectorSchemaRoot
            require(!initial.loadNextBatch(), "start contains business rows")
          }
          require(metadata.complete(h), "duplicate internal metadata"); observe(task,"inputs",port,f,h)
        case "end" => offer(Transfer(None, new CompletableFuture[Unit]())); observe(task,"inputs",port,f,h)
        case _ => throw new IllegalArgumentException("internal data must be Arrow batches")
      }
    }
    private def offer(value: Transfer): Unit = {
      active(); require(!ended, "internal stream closed")
      while (!events.offer(value, 100, TimeUnit.MILLISECONDS)) { active(); require(!ended, "internal stream closed") }
    }
    /**
     * A bytes port must match the fixed PluginSchemas.bytes fields, any other port the schema from
     * its start header.
     */
    def sendBatch(batch: ArrowBatch): Unit = {
      require(header != null, "batch before metadata")
      val expected = if (header.path("representation").asText == "bytes") PluginSchemas.bytes else schema(header)
      require(batch.root.getSchema.getFields == expected.getFields, "internal schema changed")
      val value = Transfer(Some(batch), new CompletableFuture[Unit]()); batchMetric(task,"inputs",port,batch); offer(value)
      var waiting = true; while (waiting) { active(); try { value.released.get(100, TimeUnit.MILLISECONDS); waiting=false } catch { case _: TimeoutException => } }
    }
    private def release(): Unit = if (current != null) { current.released.complete(()); current = null }
    /**
     * Releasing the previous batch first lets its producer continue; an end transfer is released
     * at once and yields false.
     */
    def loadNextBatch(): Boolean = {
      active(); release(); var value: Transfer = events.poll(100, TimeUnit.MILLISECONDS)
      while (value == null) { active(); require(!ended, "internal stream closed")
        value = events.poll(100, TimeUnit.MILLISECONDS) }
      current = value; if (value.batch.isEmpty) { release(); false } else true
    }
    /**
     * Before the first batch or after end, an empty root built once from the header schema is
     * returned and kept until close.
     */
    def getVectorSchemaRoot: org.apache.arrow.vector.VectorSchemaRoot = {
      if(current!=null && current.batch.nonEmpty) current.batch.get.root else {
        require(header != null, "missing internal metadata")
        if (empty == null) {
          empty = org.apache.arrow.vector.VectorSchemaRoot.create(if(header.path("representation").asText=="bytes")
            PluginSchemas.bytes else schema(header), allocator)
        }
        empty
      }
    }
    /**
     * Runs once: it releases the current batch and fails every still-queued transfer with
     * CancellationException, so a producer waiting in sendBatch gets an error instead of waiting
     * forever.
     */
    def close(): Unit = synchronized { if (!ended) { ended = true; release(); var value = events.poll()
      while (value != null) { value.released.completeExceptionally(new CancellationException("link closed")); value = events.poll() }
      if (empty != null) { empty.close(); empty = null }
      if (initial != null) { initial.close(); initial = null } } }
  }
}

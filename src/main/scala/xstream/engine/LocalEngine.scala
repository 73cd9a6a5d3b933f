/*
 * Builds a single-process engine from a JSON settings node. Construction rejects remote-submission
 * and materialization settings, then derives the fusion policy, resource limits, the task-slot
 * semaphore, operator paths and an optional checkpoint store, and creates an Arrow root allocator
 * that the JobEngine also uses. openItem routes an input binding to one of three sources: the
 * local data catalog for "context:" URIs, else the single matching RemoteItemProvider, else the
 * remote constructor function, which by default throws. close shuts down owned services, then the
 * allocator and the catalog host.
 */
package xstream.engine
import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.*
import java.util.concurrent.Semaphore
import org.apache.arrow.memory.{BufferAllocator, RootAllocator}
import scala.jdk.CollectionConverters.*
import xstream.data.{ConfiguredDataCatalog, Data, PluginEnvironment}
import xstream.execution.*
import xstream.operator.inference.*
import xstream.util.Json

/** Single-process XStream environment. */
final class LocalEngine(settings: JsonNode, val plugins: PluginEnvironment,
    remote: (InputBinding, BufferAllocator, StreamCancel) => FrameSource = (_, _, _) => throw IllegalArgumentException("No remote Item adapter configured")) extends EngineEnvironment with AutoCloseable:
  // These checks run at construction, so a disallowed key fails with IllegalArgumentException
  // before any resource is allocated.
  require(!settings.has("execution_targets") && !settings.has("compute_pushdown_enabled"), "XStream executes Jobs locally; remote Job submission belongs to DACP")
  require(!settings.has("materialization_store"), "unsupported engine setting: materialization_store")
  val operatorFusion = FusionPolicy.parse(Option(settings.get("operator_fusion")))
  private val catalogHost = ConfiguredDataCatalog(settings, plugins)
  val allocator = RootAllocator(Long.MaxValue)
  override val executionResourceLimits = ExecutionResourceLimits.parse(Option(settings.get("execution_resources")).getOrElse(Json.obj()))
  /**
   * JobEngine receives this while vals declared below, such as taskSlots and executionHistory, are
   * still null, so its constructor can use only members initialised above.
   */
  val engine = JobEngine(this, allocator)
  /**
   * Read from settings on each call and defaults to 2 when absent; taskSlots takes its value once
   * at construction.
   */
  def maxConcurrentTasks = settings.path("max_concurrent_tasks").asInt(2)
  override val checkpointStore = Option(settings.get("checkpoint_store")).map: d =>
    // settings must be a JSON object; it is converted to a Scala map and passed to the provider
    // whose id is given under provider.
    Json.fields(d, Set("provider", "settings")); require(d.path("settings").isObject, "checkpoint_store.settings must be an object")
    val config = Data.mapper.convertValue(d.path("settings"), classOf[java.util.LinkedHashMap[String, AnyRef]]).asScala.toMap
    plugins.byId(classOf[CheckpointStoreProvider], d.path("provider").asText()).open(config)
  def executionTimeoutSeconds = settings.path("execution_timeout_seconds").asLong(1800)
  /**
   * Always Some, which inferLocal relies on with .get; with no setting it is the absolute,
   * normalised current directory.
   */
  override val localOperatorBase = Some(Path.of(settings.path("job_working_directory").asText(".")).toAbsolutePath.normalize())
  override val inlineRuntimes = InlineRuntime.read(settings.path("inline_runtimes"))
  /**
   * With neither key set this resolves to .xstream-operators/library.
   */
  def localOperatorLibrary = Option(settings.get("local_operator_library")).map(n => Path.of(n.asText()))
    .getOrElse(Path.of(settings.path("operator_cache").asText(".xstream-operators"), "library"))
  def operatorCache = Path.of(settings.path("operator_cache").asText(".xstream-operators"))
  /**
   * Default is 8 GiB, that is 8589934592 bytes.
   */
  def operatorMaxBytes = settings.path("operator_max_bytes").asLong(8L * 1024 * 1024 * 1024)
  def remoteOperatorLibraryUrls = settings.path("remote_operator_library_urls").elements.asScala.map(_.asText()).toVector
  val taskSlots = Semaphore(maxConcurrentTasks)
  val inferenceWorkerPool = InferenceWorkerPool(InferenceWorkerSettings.read(Option(settings.get("inference_workers"))))
  def openItem(a: BufferAllocator, b: InputBinding, c: StreamCancel): FrameSource =
    // "context:" URIs are served by the local data catalog
    if b.uri.exists(_.startsWith("context:")) then CatalogItemSource.open(engine.dataCatalog, plugins, a, b, c)
    else
      // b.uri.get throws NoSuchElementException for a binding without a URI that reaches this
      // branch.
      val providers = plugins.services(classOf[RemoteItemProvider]).filter(_.supports(b.uri.get))
      if providers.nonEmpty then
        // Two or more providers claiming the same URI fail instead of one being chosen.
        require(providers.size == 1, "ambiguous remote Item provider")
        providers.head.open(settings, RemoteItemRequest(b.uri.get, b.view, b.scan, b.selection), a, c)
      else remote(b, a, c)
  def inferLocal(reference: String, request: InferenceRequest, cancel: StreamCancel) = OperatorInference.withDocker: docker =>
    // Operator resolution polls cancel.active so a cancelled request can stop during resolution.
    val operator = LocalOperatorLibrary.resolve(this, localOperatorBase.get, reference, docker, () => cancel.active())
    OperatorInference.run(this, operator, request, cancel)
  val executionHistory = ExecutionHistory(plugins.byId(classOf[ExecutionStoreProvider], "file").open(
    Map("directory" -> settings.path("execution_directory").asText(".xstream-executions")), false))
  /**
   * If an earlier call in the first block throws, the rest of that block is skipped, but the
   * allocator and then the catalog host are still closed through the nested finally blocks.
   */
  def close() =
    try { engine.close(); inferenceWorkerPool.close(); checkpointStore.foreach(_.close()); executionHistory.close() }
    finally try allocator.close() finally catalogHost.close()

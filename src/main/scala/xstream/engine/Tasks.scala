/*
 * Turns a YAML job document into a JobPlan of validated tasks in dependency order, and offers
 * queries and rewrites over such plans. parse checks the top-level and per-step keys, builds a
 * Task with InputBinding inputs that name upstream steps, and validates each one. It then sorts
 * the steps topologically, and the one allowed client_sink step is removed and its inputs become
 * the plan outputs. Other helpers list dependencies and roots, and check that steps placed on
 * nodes form an acyclic node graph. They also rewrite context: item_source uris against an origin
 * and refuse inline or local operators unless a local operator base is set.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import org.yaml.snakeyaml.error.YAMLException
import xstream.data.Scan
import xstream.execution.ItemSourceParameters.*
import xstream.execution.{InlineOperator, InlineOperators}
import xstream.operator.inference.ResolvedOperator
import xstream.util.{Json, YamlDocument}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.{LinkedHashMap as JavaLinkedHashMap, Map as JavaMap}
import scala.collection.immutable.VectorMap
import scala.jdk.CollectionConverters.*

/**
 * An input reads from exactly one source: a uri or an upstream task's port (validate enforces
 * this). Bindings from parse always set task, while readBinding builds one with uri.
 */
case class InputBinding(
  uri: Option[String] = None,
    task: Option[String] = None,
    port: String = "result",
    view: String = "bytes",
    scan: Option[Scan] = None,
    selection: Option[JsonNode] = None)

/**
 * operator holds name@version, "inline:<name>" for inline operators, or an empty string for local
 * operators.
 */
case class Task(id: String,
     inputs: Map[String, InputBinding],
     operator: String,
   params: JavaMap[String, AnyRef],
     node: Option[String] = None,
                  title: Option[String] = None,
                  outputPorts: Seq[String] = Seq.empty,
                  proxyPath: Vector[String] = Vector.empty,
     localOperator: Option[String] = None,
     description: Option[String] = None,
     inlineOperator: Option[InlineOperator] = None,
                  preparedInline: Option[ResolvedOperator] = None)
/**
 * steps are in dependency order without the client_sink step; outputs map a sink input label to
 * (step id, port); hasInlineDefinitions is true when the job has an "operators" key.
 */
case class JobPlan(steps: Vector[Task],
                   outputs: Map[String, (String, String)],
                   name: String = "Job",
                   inlineOperators: Map[String, InlineOperator] = Map.empty,
                   hasInlineDefinitions: Boolean = false,
                   requiredOperators: Set[String] = Set.empty)

object Jobs:
  val ItemSource = "item_source@1.0"
  val ClientSink = "client_sink@1.0"

  /**
   * Only task-bound inputs count, and repeats are dropped, so ports a -> x and b -> x:rows give
   * Vector(x).
   */
  def dependencies(t: Task): Vector[String] = t.inputs.values.flatMap(_.task).toVector.distinct
  /**
   * Roots are steps no other step reads from, plus every step feeding an output. With b reading a
   * and an output taken from a, up is {a}, so the result is {b} ++ {a}.
   */
  def roots(plan: JobPlan): Set[String] =
    val up = plan.steps.flatMap(dependencies).toSet
    plan.steps.map(_.id).filterNot(up).toSet ++ plan.outputs.values.map(_._1)

  /**
   * "load" gives (load, result) and "load:rows" gives (load, rows). The -1 limit keeps trailing
   * empties, so "load:" yields an empty port that name rejects, and "a:b:c" fails the count.
   */
  def reference(value: Any): (String, String) =
    require(value.isInstanceOf[String], "stream binding must be step[:port]")
    val parts = value.toString.split(":", -1)
    require(parts.length == 1 || parts.length == 2, "stream binding must be step[:port]")
    val task = parts(0)
    val port = if parts.length == 1 then "result" else parts(1)
    name(task); name(port); task -> port

  /**
   * Returns None for every operator except item_source; for item_source it requires that the step
   * has no inputs.
   */
  def readBinding(t: Task): Option[InputBinding] =
    if t.operator != ItemSource then None
    else
      require(t.inputs.isEmpty, "item_source is a zero-input transport source")
      Some(InputBinding(Some(address(t.params)), view = view(t.params), scan = query(t.params), selection = selection(t.params)))

  /**
   * Only item_source steps whose uri starts with context: change, and each gets a new
   * LinkedHashMap, so the old task's params map is left as it was.
   */
  def resolveReads(plan: JobPlan, origin: String): JobPlan =
    plan.copy(steps = plan.steps.map: t =>
      if t.operator == ItemSource && Option(t.params.get("uri")).exists(_.toString.startsWith("context:")) then
        val params = JavaLinkedHashMap[String, AnyRef](t.params)
        params.put("uri", address(params, Some(origin)))
        t.copy(params = params)
      else t)

  /**
   * nodes must hold every step id, or the lookup throws. Example: a and c on n1, b on n2, b reads
   * a, c reads b gives edges n1->n2 and n2->n1, so no node is ever ready and the result is false.
   */
  def canGroupByNode(plan: JobPlan, nodes: Map[String, String]): Boolean =
    val edges = plan.steps
      .flatMap(t => dependencies(t).map(p => nodes(p) -> nodes(t.id)))
      .filter(edge => edge._1 != edge._2)
      .distinct
    // Nodes are ordered like a DAG; a node is ready once all its upstream nodes are done.
    var left = nodes.values.toSet
    var done = Set.empty[String]
    while left.nonEmpty do
      val ready = left.filter(node => edges.filter(_._2 == node).forall(edge => done(edge._1)))
      if ready.isEmpty then return false else { done ++= ready; left --= ready }
    true

  /**
   * Throws IllegalArgumentException whose message starts with FORBIDDEN when a task uses an inline
   * or local operator and no local operator base is configured.
   */
  def authorizeSource(config: EngineEnvironment, task: Task): Unit =
    require(task.inlineOperator.isEmpty || config.localOperatorBase.nonEmpty, "FORBIDDEN: inline operators require a local engine")
    require(task.localOperator.isEmpty || config.localOperatorBase.nonEmpty, "FORBIDDEN: local operators require a local engine")

  /**
   * Must start with a letter or underscore, with up to 128 characters in all.
   */
  private def name(s: String): Unit = require(s.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}"), "invalid step/port name")

  /**
   * VectorMap keeps the Java map's iteration order; keys and values are cast without checks.
   */
  private def mapping(value: Any, label: String): Map[String, AnyRef] =
    require(value.isInstanceOf[JavaMap[?, ?]], s"$label must be a mapping")
    VectorMap.from(value.asInstanceOf[JavaMap[String, AnyRef]].asScala)

  /**
   * Each check throws IllegalArgumentException at the first failure, in the order written.
   */
  def validate(t: Task): Unit =
    t.title.foreach: value =>
      require(value.trim.nonEmpty && value.length <= 256 && !value.exists(_.isControl),
        "title must contain 1 to 256 characters without control characters")
    t.description.foreach: value =>
      // Tab, newline and carriage return are the only control characters allowed.
      require(value.length <= 8192 &&
        !value.exists(character => character.isControl && character != '\n' && character != '\r' && character != '\t'),
      "description must contain at most 8192 characters")
    name(t.id); t.inputs.keys.foreach(name)
    // parse sets operator to "" for local steps, so this holds for them.
    require(t.localOperator.isEmpty || t.operator.isEmpty, "local operator cannot specify another operator")
    t.localOperator.foreach: path =>
      require(!path.trim.isEmpty && !path.exists(_.isControl), "invalid local operator path")
    require(t.inlineOperator.isDefined ||
      t.localOperator.isDefined ||
      t.operator.matches("""[A-Za-z0-9_-][A-Za-z0-9_.-]*@[A-Za-z0-9_-][A-Za-z0-9_.-]*"""), "operator must be name@version")
    require(t.params != null, "params must be a mapping")
    t.inputs.values.foreach: b =>
      require(b.uri.isDefined != b.task.isDefined, "input requires exactly one of uri or task")
      require(b.view.matches("[a-z][a-z0-9_-]*"), "invalid input view")
      name(b.port); b.task.foreach(name)
      // The uri is passed to address as a one-entry params map, so any failure there rejects the
      // task.
      b.uri.foreach(u => address(JavaMap.of("uri", u)))
    // Called only for its check that item_source has no inputs; the result is not used.
    readBinding(t)
    t.node.foreach { node =>
      require(node.nonEmpty && node.length <= 2048 && !node.exists(_.isControl),
        "invalid execution target reference")
    }

  def load(path: Path): JobPlan = parse(Files.readString(path))

  def parse(text: String): JobPlan =
    // The limit counts UTF-8 bytes, not characters.
    require(text.getBytes(StandardCharsets.UTF_8).length <= 1_048_576, "job exceeds 1 MiB")
    val doc =
      // Jackson turns the YAML tree into plain Java maps and lists, and YAML syntax errors come
      // back as IllegalArgumentException.
      try mapping(Json.mapper.convertValue(YamlDocument.parse(text), classOf[Object]), "job")
      catch case error: YAMLException => throw new IllegalArgumentException("invalid job YAML", error)
    require(doc.keySet.subsetOf(Set("name", "steps", "designer", "operators")) && doc.contains("name"),
      "invalid job settings")
    require(doc.get("steps").exists(_.isInstanceOf[java.util.List[?]]), "steps must be a list")
    // The text is parsed a second time to read the inline operator definitions.
    val inlineOperators = InlineOperators.definitions(YamlDocument.parse(text))
    val steps = doc("steps").asInstanceOf[java.util.List[Any]].asScala.map: raw =>
      val m = mapping(raw, "task")
      require(m.keySet.subsetOf(Set("id", "title", "description", "inputs", "operator", "params", "node")) &&
        Set("id", "inputs", "operator").subsetOf(m.keySet), "invalid step settings")
      // Every input value goes through reference, so parsed inputs always name a step, never a
      // uri.
      val inputs = mapping(m("inputs"), "inputs").map((port, raw) =>
        val (task, output) = reference(raw); port -> InputBinding(task = Some(task), port = output))
      val params = JavaLinkedHashMap[String, AnyRef]()
      m.get("params").foreach(value => mapping(value, "params").foreach((k, v) => params.put(k, v)))
      // A mapping operator must hold exactly one of local or inline. A mapping with both keys
      // fails the keySet check of the local branch.
      val declaration = m("operator") match
        case value: JavaMap[?, ?] => Some(mapping(value, "operator"))
        case _ => None
      val local = declaration.filter(_.contains("local")).map { value =>
        require(value.keySet == Set("local") && value("local").isInstanceOf[String], "local operator requires only a string local reference")
        value("local").toString
      }
      val inline = declaration.filter(_.contains("inline")).map: value =>
        require(value.keySet == Set("inline") && value("inline").isInstanceOf[String], "inline reference requires only a string name")
        inlineOperators.getOrElse(
          value("inline").toString,
          throw new IllegalArgumentException(s"unknown inline operator: ${value("inline")}"))
      require(declaration.isEmpty || local.nonEmpty || inline.nonEmpty,
        "operator must be name@version, {local: reference}, or {inline: name}")
      require(m.get("title").forall(_.isInstanceOf[String]), "title must be a string")
      val t = Task(id = m("id").toString, inputs = inputs,
        operator = if inline.isDefined then s"inline:${inline.get.name}" else if local.isDefined then "" else m("operator").toString,
        params = params, node = m.get("node").map(_.toString),
        title = m.get("title").map(_.toString),
        localOperator = local,
        description = m.get("description").map: value =>
          require(value.isInstanceOf[String], "description must be a string")
          value.toString,
        inlineOperator = inline)
      validate(t); t
    .toVector
    // 1 to 64 steps, with unique ids.
    require(steps.nonEmpty && steps.size <= 64 && steps.map(_.id).distinct.size == steps.size, "empty, oversized, or duplicate step list")
    val ids = steps.map(_.id).toSet
    // Unknown ids are rejected here, so the sorting loop below can fail only on a cycle.
    steps.foreach(t => dependencies(t).foreach(id => require(ids(id), "unknown upstream step")))
    // Topological order: repeatedly take the steps whose upstream steps are all done.
    var left = steps; var done = Set.empty[String]; var result = Vector.empty[Task]
    while left.nonEmpty do
      // Steps [c reads b, a, b reads a] come out as a, then b, then c; steps ready in the same
      // round keep their listed order.
      val ready = left.filter(t => dependencies(t).forall(done))
      require(ready.nonEmpty, "cyclic step DAG")
      result ++= ready; done ++= ready.map(_.id); left = left.filterNot(ready.contains)
    val clientSinks = steps.filter(_.operator == ClientSink)
    require(clientSinks.sizeIs <= 1, "Job accepts one client_sink step")
    clientSinks.foreach: sink =>
      require(sink.inputs.nonEmpty && sink.params.isEmpty, "client_sink requires input ports and no parameters")
      // No step may read from the sink.
      require(!steps.exists(t => dependencies(t).contains(sink.id)), "client_sink must terminate its branch")
    // Parsed bindings always carry task, so get finds a value.
    val outputs = clientSinks.headOption
      .map(_.inputs.map((label, binding) => label -> (binding.task.get, binding.port)))
      .getOrElse(Map.empty)
    // The sink is not executed. Its input bindings become the plan outputs, keyed by input label,
    // and its operator still appears in requiredOperators with the name@version operators of the
    // other steps.
    val executionSteps = result.filterNot(_.operator == ClientSink)
    // The job name is checked only after all steps pass.
    require(doc("name").isInstanceOf[String] &&
      doc("name").toString.trim.nonEmpty &&
      doc("name").toString.length <= 256 &&
      !doc("name").toString.exists(_.isControl),
    "name must contain 1 to 256 characters without control characters")
    // requiredOperators is built from result, which still includes client_sink.
    JobPlan(executionSteps, outputs, doc("name").toString, inlineOperators,
      doc.contains("operators"), result.filter(t => t.inlineOperator.isEmpty && t.localOperator.isEmpty).map(_.operator).toSet)

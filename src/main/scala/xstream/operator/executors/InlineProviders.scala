package xstream.operator.executors

import com.fasterxml.jackson.databind.JsonNode, java.nio.file._
import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters._
import xstream.data.Data
import xstream.execution._
import xstream.operator.{OperatorRole, OutputViews}

/** Setting checks and bounded-copy helpers shared by inline operator providers. */
private[executors] object InlineFiles {

  def fields(d: JsonNode, allowed: Set[String]): Unit =
    require(d.isObject && d.fieldNames.asScala.toSet.subsetOf(allowed), "unknown inline operator setting")

  /** @param check callback invoked before each copied chunk is written. */
  def copy(
    base: Path,
    value: JsonNode,
    stage: Path,
    max: Long,
    check: () => Unit
  ): Path = {
    require(value.isTextual && value.asText.nonEmpty, "program path must be a nonempty string")
    val root = base.toAbsolutePath.normalize()
    val source = root.resolve(value.asText).normalize()
    require(source.startsWith(root), "program path must stay inside the operator directory")
    require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS),
      "inline program must be a regular file")
    require(source.toRealPath().startsWith(root.toRealPath()),
      "program path must stay inside the operator directory")
    val name = source.getFileName.toString
    require(name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*"), "invalid inline program filename")
    require(Files.size(source) > 0 && Files.size(source) <= max,
      "inline program exceeds artifact size limit")
    val destination = stage.resolve(name)
    val input = Files.newInputStream(source)
    val output = Files.newOutputStream(destination)
    try {
      val buffer = new Array[Byte](64 * 1024)
      var copied = 0L
      var read = input.read(buffer)
      while (read != -1) {
        check()
        copied += read
        require(copied <= max, "inline program exceeds artifact size limit")
        output.write(buffer, 0, read)
        read = input.read(buffer)
      }
    } finally { try input.close() finally output.close() }
    destination
  }
}

/** Inline operator provider for SDK programs. */
final class InlineSdkProvider extends InlineOperatorProvider {
  val id = "sdk"

  def validate(d: JsonNode): Unit = {
    InlineFiles.fields(d, Set("type", "role", "runtime", "program", "inputs", "outputs", "parameters", "description"))
    val p = d.path("program")
    InlineFiles.fields(p, Set("path", "entrypoint"))
    require(p.path("path").isTextual, "SDK program requires path")
    require(!p.has("entrypoint") || p.path("entrypoint").isTextual, "entrypoint must be a string")
    OutputViews.validate(d)
    OperatorPorts.read(d.path("inputs"))
    OperatorRole.validateInputs(OperatorRole.read(d), d.path("inputs"))
  }

  def prepare(
    op: InlineOperator,
    base: Path,
    stage: Path,
    maxBytes: Long,
    check: () => Unit
  ): PreparedInlineProgram = {
    validate(op.definition)
    val file = InlineFiles.copy(base, op.definition.path("program").path("path"),
      stage, maxBytes, check)
    val inputs = OperatorPorts.read(op.definition.path("inputs"))
    PreparedInlineProgram(
      OperatorProgram(s"inline:${op.name}",
        op.definition.path("program").path("entrypoint").asText("operator"), Some(file),
        inputs = inputs.view.mapValues(_.representations).toMap),
      inputs)
  }
}

/** Shared direct tool/script validation and single-file preparation. */
private[executors] object InlineTools {

  def validate(d: JsonNode, script: Boolean): Unit = {
    InlineFiles.fields(d, Set("type", "role", "runtime", "args", "inputs", "outputs", "parameters", "description") ++
      (if (script) Set("interpreter", "script") else Set("command", "artifact")))
    val executable = d.path(if (script) "interpreter" else "command")
    require(executable.isTextual && executable.asText.startsWith("/") &&
      !executable.asText.contains('\u0000'), "tool/interpreter must be an absolute container path")
    if (script) {
      val value = d.path("script")
      InlineFiles.fields(value, Set("path", "source"))
      require(value.has("path") ^ value.has("source"), "script requires exactly one of path or source")
      require(value.elements.asScala.forall(v => v.isTextual && v.asText.nonEmpty),
        "script must contain text")
    }
    val config = Data.mapper.createObjectNode().put("mode", "tool")
      .put("artifact_mode", if (script) "script" else if (d.has("artifact")) "executable" else "none")
    Seq("inputs", "outputs").foreach(k => config.set[JsonNode](k, d.path(k)))
    config.set[JsonNode]("args", if (d.has("args")) d.path("args") else Data.mapper.createArrayNode())
    ToolCommand.validate(config)
    val role = OperatorRole.read(d)
    OperatorRole.validateInputs(role, d.path("inputs"))
    OperatorRole.validateOutputs(role, d.path("outputs"))
  }

  def prepare(
    op: InlineOperator,
    base: Path,
    stage: Path,
    maxBytes: Long,
    check: () => Unit,
    script: Boolean
  ): PreparedInlineProgram = {
    val d = op.definition
    validate(d, script)
    val file = if (script) Some {
      val value = d.path("script")
      if (value.has("path")) InlineFiles.copy(base, value.path("path"), stage, maxBytes, check)
      else {
        val bytes = value.path("source").asText.getBytes(StandardCharsets.UTF_8)
        require(bytes.length <= maxBytes && bytes.length <= 512 * 1024,
          "inline script exceeds 512 KiB")
        val destination = stage.resolve("script.source")
        Files.write(destination, bytes); destination
      }
    } else Option(d.get("artifact")).map(v => InlineFiles.copy(base, v, stage, maxBytes, check))
    val declaredInputs = d.path("inputs").fieldNames.asScala
      .map(_ -> PortContract(Set("bytes"), Set.empty, None)).toMap
    val config = Data.mapper.createObjectNode().put("mode", "tool")
      .put("artifact_mode", if (script) "script" else if (file.nonEmpty) "executable" else "none")
    config.set[JsonNode]("args", if (d.has("args")) d.path("args") else Data.mapper.createArrayNode())
    Seq("inputs", "outputs").foreach(k => config.set[JsonNode](k, d.path(k)))
    PreparedInlineProgram(
      OperatorProgram(
        s"inline:${op.name}",
        d.path(if (script) "interpreter" else "command").asText,
        file,
        Data.mapper.convertValue(config, classOf[java.util.LinkedHashMap[String, AnyRef]])
          .asScala.toMap,
        declaredInputs.view.mapValues(_.representations).toMap),
      declaredInputs,
      Some("command"))
  }
}

final class InlineCommandProvider extends InlineOperatorProvider {
  val id = "command"
  def validate(d: JsonNode): Unit = InlineTools.validate(d, script = false)
  def prepare(op: InlineOperator, base: Path, stage: Path, maxBytes: Long, check: () => Unit): PreparedInlineProgram =
    InlineTools.prepare(op, base, stage, maxBytes, check, script = false)
}

final class InlineScriptProvider extends InlineOperatorProvider {
  val id = "script"
  def validate(d: JsonNode): Unit = InlineTools.validate(d, script = true)
  def prepare(op: InlineOperator, base: Path, stage: Path, maxBytes: Long, check: () => Unit): PreparedInlineProgram =
    InlineTools.prepare(op, base, stage, maxBytes, check, script = true)
}

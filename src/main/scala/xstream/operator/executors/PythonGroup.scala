/*
 * Decides whether an operator group can run as one Python process and, if so, builds its command.
 * supported probes each step's artifact: zip artifacts through their build metadata, other
 * artifacts by searching the entrypoint source for a top-level process function. command accepts
 * the group only when every step passes, then bundles runner resources, a group definition and one
 * mount per step.
 */
package xstream.operator.executors

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.zip.ZipFile
import xstream.data.Data
import xstream.execution.{OperatorCommand, OperatorGroup, OperatorGroupStep}
import scala.jdk.CollectionConverters.given

private[executors] object PythonGroup:
  // A zip artifact must list its entrypoint in its build metadata; other artifacts must define a top-level process function.
  private def supported(s: OperatorGroupStep): Boolean =
    // Both gets rely on command having already checked that artifact and artifactPath are present,
    // because the && chain there short-circuits.
    val path = s.program.artifact.get
    if s.artifactPath.get.endsWith(".zip") then
      val zip = ZipFile(path.toFile)
      try
        // Metadata larger than 64 KiB is rejected, and the read below stops one byte past that
        // limit.
        Option(zip.getEntry(".dacp-build.json")).filter(e => e.getSize >= 0 && e.getSize <= 65_536).exists: e =>
          val in = zip.getInputStream(e)
          try
            val n = Data.mapper.readTree(in.readNBytes(65_537))
            n.path("python_process_modules").elements.asScala.exists(_.asText == s.program.entrypoint)
          finally in.close()
      finally zip.close()
    else
      val source =
        if s.artifactPath.get.endsWith(".py") then
          if Files.size(path) > 4_194_304 then return false
          String(Files.readAllBytes(path), StandardCharsets.UTF_8)
        else
          // Under command's filter this branch is reached only for .whl paths; entrypoint pkg.mod
          // is looked up as pkg/mod.py, and a missing or oversized entry gives an empty source
          // that cannot match.
          val zip = ZipFile(path.toFile)
          try
            Option(zip.getEntry(s.program.entrypoint.replace('.', '/') + ".py")).filter(_.getSize <= 4_194_304)
              .map: e =>
                val in = zip.getInputStream(e)
                try String(in.readNBytes(4_194_305), StandardCharsets.UTF_8)
                finally in.close()
              .getOrElse("")
          finally zip.close()
      "(?m)^def process\\s*\\(".r.findFirstIn(source).nonEmpty

  private def resource(name: String): Array[Byte] =
    val in = getClass.getResourceAsStream("/" + name)
    require(in != null, "missing group runner resource")
    try in.readAllBytes()
    finally in.close()

  def command(group: OperatorGroup): Option[OperatorCommand] =
    // An empty group passes vacuously; any failing step makes the whole group unsupported.
    if !group.steps.forall(s => s.program.configuration.isEmpty && s.program.artifact.nonEmpty &&
        s.artifactPath.exists(p => p.endsWith(".py") || p.endsWith(".whl") || p.endsWith(".zip")) &&
        PythonGroup.supported(s)) then return None
    Some(OperatorCommand(
      Some(Vector("/usr/local/bin/python", "-u", "/input/python-group.py")),
      Vector("/input"),
      Map("PYTHONDONTWRITEBYTECODE" -> "1", "PIP_DISABLE_PIP_VERSION_CHECK" -> "1"),
      files = Map(
        "python-group.py" -> PythonGroup.resource("python-group.py"),
        "group-sdk.py" -> PythonGroup.resource("group-sdk.py"),
        "inference.py" -> PythonGroup.resource("inference.py"),
        "group.json" -> JvmGroup.definition(group)),
      mounts = group.steps.flatMap(s => s.program.artifact.zip(s.artifactPath).map(_.swap)).toMap))

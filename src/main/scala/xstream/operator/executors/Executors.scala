/*
 * Builds the process commands for the container, JVM and Python operator runtimes. Each executor
 * checks the program with require, which throws IllegalArgumentException when the configuration,
 * entrypoint shape or artifact extension is wrong, and then returns an OperatorCommand. Source
 * variants compile or execute a single source file inside the launched process. Inference variants
 * build the normal or source command first and pass it to InferenceLaunch to be rewritten. Group
 * commands go to JvmGroup and PythonGroup.
 */
package xstream.operator.executors

import xstream.execution._

/**
 * Rejects any configuration, artifact or entrypoint, then returns an OperatorCommand built with no
 * values, so OperatorCommand's own defaults apply.
 */
final class ContainerExecutor extends OperatorExecutor:
  val id = "container"
  def command(p: OperatorProgram, path: Option[String]) =
    require(p.configuration.isEmpty, "executor does not accept configuration")
    require(
      p.artifact.isEmpty && p.entrypoint.isEmpty,
      "container executor uses its image entrypoint; no code artifact"
    )
    OperatorCommand()

final class JvmExecutor extends OperatorExecutor:
  val id = "jvm"
  /**
   * Builds the plain JAR command first, so every JAR check in command still applies, then lets
   * InferenceLaunch add the worker JAR.
   */
  override def inferenceWorkerCommand(p: OperatorProgram, path: Option[String]) =
    InferenceLaunch.jvm(command(p, path))

  override def sourceInferenceWorkerCommand(p: OperatorProgram, path: String) =
    InferenceLaunch.jvm(sourceCommand(p, path))

  override def groupCommand(group: OperatorGroup) = JvmGroup.command(group)

  override def sourceCommand(p: OperatorProgram, path: String) =
    // The name must start with a letter, underscore or dollar sign and continue with letters,
    // digits, underscores, dots or dollar signs. For example, "pkg.Main" passes, while "-jar" and
    // "a b" fail.
    require(
      p.entrypoint.matches("[A-Za-z_$][A-Za-z0-9_.$]*"),
      "JVM entrypoint must be a main class"
    )
    // Compiles the Scala source at args(0) and runs the main class args(1)
    val script =
      """val target=java.nio.file.Files.createDirectories(java.nio.file.Path.of("/tmp/classes"))
val source=java.nio.file.Path.of("/tmp/Operator.scala")
java.nio.file.Files.copy(java.nio.file.Path.of(args(0)),source)
val ok=Console.withOut(System.err) { scala.tools.nsc.Main.process(Array("-usejavacp","-Ytasty-reader","-d",target.toString,source.toString)) }
require(ok,"Scala compilation failed")
val loader=new java.net.URLClassLoader(Array(target.toUri.toURL),Thread.currentThread.getContextClassLoader)
try { loader.loadClass(args(1)).getMethod("main",classOf[Array[String]]).invoke(null,args.drop(2).asInstanceOf[Object]) }
finally loader.close()
"""
    // The runner executes the script with path as args(0) and the entrypoint as args(1). The
    // script compiles into /tmp/classes and runs main with anything after those two. Compiler
    // output is sent to stderr, and the class loader uses the context loader as its parent, so the
    // jars on the runner's classpath stay visible.
    OperatorCommand(
      Some(
        Vector(
          "/opt/java/bin/java",
          "--add-opens=java.base/java.nio=ALL-UNNAMED",
          "-Dio.netty.tryReflectionSetAccessible=true",
          "-cp",
          "/opt/lib/*:/opt/xstream/jars/*",
          "scala.tools.nsc.MainGenericRunner",
          "-usejavacp",
          "-e",
          script,
          path,
          p.entrypoint
        )
      ),
      Vector("operator", "/input", "/input/params.json")
    )

  def command(p: OperatorProgram, path: Option[String]) =
    require(p.configuration.isEmpty, "executor does not accept configuration")
    require(
      p.entrypoint.matches("[A-Za-z_$][A-Za-z0-9_.$]*"),
      "JVM entrypoint must be a main class"
    )
    // path.exists is false for None, so a missing artifact fails here just like a non-JAR one.
    require(
      path.exists(_.endsWith(".jar")),
      "JVM executor requires a JAR artifact"
    )
    // The require above guarantees path is defined, so path.get cannot throw. The artifact goes
    // first on the classpath, ahead of the shared /opt jar directories.
    OperatorCommand(
      Some(
        Vector(
          "/opt/java/bin/java",
          "--add-opens=java.base/java.nio=ALL-UNNAMED",
          "-Dio.netty.tryReflectionSetAccessible=true",
          "-cp",
          s"${path.get}:/opt/lib/*:/opt/xstream/jars/*",
          p.entrypoint
        )
      )
    )

final class PythonExecutor extends OperatorExecutor:
  val id = "python"
  override def inferenceWorkerCommand(p: OperatorProgram, path: Option[String]) =
    InferenceLaunch.python(command(p, path))

  override def sourceInferenceWorkerCommand(p: OperatorProgram, path: String) =
    InferenceLaunch.python(sourceCommand(p, path))

  override def groupCommand(group: OperatorGroup) = PythonGroup.command(group)

  /**
   * This variant does no validation and runs the inline-source launcher on path.
   * PYTHONDONTWRITEBYTECODE keeps Python from writing .pyc files.
   */
  override def sourceCommand(p: OperatorProgram, path: String) =
    OperatorCommand(
      Some(
        Vector(
          "/usr/local/bin/python",
          "-c",
          PythonSource.launcher,
          path
        )
      ),
      Vector("operator", "/input", "/input/params.json"),
      Map("PYTHONDONTWRITEBYTECODE" -> "1")
    )

  // Runs a wheel, source ZIP or plain Python file with the remaining arguments
  private val launcher = """import os,runpy,subprocess,sys
artifact,module=sys.argv[1:3]
args=sys.argv[3:]
if artifact.endswith('.whl'):
    subprocess.run([sys.executable,'-m','pip','install','--no-index','--no-deps','--no-compile','--target','/tmp/dacp-package',artifact],check=True,stdout=sys.stderr)
    sys.path.insert(0,'/tmp/dacp-package')
    sys.argv=[module]+args
    runpy.run_module(module,run_name='__main__')
elif artifact.endswith('.zip'):
    sys.path.insert(0,artifact)
    sys.argv=[module]+args
    runpy.run_module(module,run_name='__main__')
else:
    sys.path.insert(0,os.path.dirname(artifact))
    sys.argv=[artifact]+args
    runpy.run_path(artifact,run_name='__main__')
"""

  def command(p: OperatorProgram, path: Option[String]) =
    require(p.configuration.isEmpty, "executor does not accept configuration")
    // Only the extension is checked, and None fails as well.
    require(
      path.exists(f =>
        f.endsWith(".whl") || f.endsWith(".py") || f.endsWith(".zip")
      ),
      "Python executor requires a wheel, source ZIP or Python source artifact"
    )
    // Unlike the JVM pattern, dollar signs are not allowed. For example, "pkg.main" passes and
    // "pkg-main" fails.
    require(
      p.entrypoint.matches("[A-Za-z_][A-Za-z0-9_.]*"),
      "Python entrypoint must be a module name"
    )
    // The launcher reads the artifact as argv[1] and the module as argv[2]. A wheel is installed
    // offline into /tmp/dacp-package, and PIP_DISABLE_PIP_VERSION_CHECK keeps pip from checking
    // for a newer version during that install.
    OperatorCommand(
      Some(
        Vector(
          "/usr/local/bin/python",
          "-c",
          launcher,
          path.get,
          p.entrypoint
        )
      ),
      environment = Map(
        "PYTHONDONTWRITEBYTECODE" -> "1",
        "PIP_DISABLE_PIP_VERSION_CHECK" -> "1"
      )
    )

/**
 * Runs operator source code that is given as a file path. The script executes the source in a
 * fresh namespace while stdout points at stderr, so prints from user code cannot corrupt the frame
 * stream. An "infer" or "infer-worker" argument hands infer_outputs and preview_outputs to
 * run_inference and exits.
 */
object PythonSource:
  /**
   * Otherwise the script calls process with a map from each manifest port to a generator of byte
   * values or RecordBatches, plus the params. The first yielded value fixes the representation,
   * and an empty result gives "bytes" with just a start and an end frame. Each frame is two
   * big-endian lengths, then the JSON header, then the data. Byte output is cut into 64 KiB
   * frames, so 150000 bytes become frames of 65536, 65536 and 18928 bytes.
   */
  val launcher =
    """import base64,json,struct,sys
import pyarrow as pa
import pyarrow.ipc as ipc

def frame(kind, data=b'', **meta):
    header=json.dumps(dict(type=kind,port='result',**meta)).encode()
    if len(header)>65536 or len(data)>8*1024*1024:
        raise ValueError('operator frame exceeds limits')
    sys.stdout.buffer.write(struct.pack('>II',len(header),len(data))+header+data)
    sys.stdout.buffer.flush()

def chunks(entry):
    with open('/input/'+entry['file'],'rb') as stream:
        with ipc.open_stream(stream) as reader:
            for batch in reader:
                if entry['representation']=='bytes':
                    for value in batch.column(0):
                        yield value.as_py()
                else:
                    yield batch

namespace={'__name__':'dacp_inline'}
with open(sys.argv[1]) as f:
    source=f.read()
protocol=sys.stdout
sys.stdout=sys.stderr
try:
    exec(compile(source,'<operator>','exec'),namespace)
finally:
    sys.stdout=protocol
if len(sys.argv)>2 and sys.argv[2] in ('infer','infer-worker'):
    from xstream_operator.inference import run_inference
    run_inference(namespace['infer_outputs'],sys.argv[2:],preview=namespace['preview_outputs'])
    sys.exit(0)
with open('/input/manifest.json') as f:
    manifest=json.load(f)
with open('/input/params.json') as f:
    params=json.load(f)
sys.stdout=sys.stderr
try:
    result=iter(namespace['process']({entry['port']:chunks(entry) for entry in manifest},params))
    first=next(result,None)
finally:
    sys.stdout=protocol
representation='records' if isinstance(first,pa.RecordBatch) else 'bytes'
meta=dict(representation=representation,format=params.get('output_format','binary'))
if representation=='records':
    meta['schema']=base64.b64encode(first.schema.serialize().to_pybytes()).decode()
frame('start',**meta)
value=first
while value is not None:
    if representation=='records':
        if not isinstance(value,pa.RecordBatch) or value.schema!=first.schema:
            raise ValueError('output schema changed')
        sink=pa.BufferOutputStream()
        with ipc.new_stream(sink,value.schema) as writer:
            writer.write_batch(value)
        frame('data',sink.getvalue().to_pybytes())
    else:
        if not isinstance(value,(bytes,bytearray,memoryview)):
            raise TypeError('process must yield bytes or RecordBatch')
        for offset in range(0,len(value),65536):
            frame('data',bytes(value[offset:offset+65536]))
    sys.stdout=sys.stderr
    try:
        value=next(result,None)
    finally:
        sys.stdout=protocol
frame('end')
"""

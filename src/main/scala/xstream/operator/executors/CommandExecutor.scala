package xstream.operator.executors

import com.fasterxml.jackson.databind.ObjectMapper
import xstream.execution.*
import xstream.operator.executors.InferenceLaunch.python

import scala.jdk.CollectionConverters.*

/** Runs an executable with an optional bytes stdin port and its stdout framed as an optional bytes output port. */
final class CommandExecutor extends OperatorExecutor {
  override def inferenceWorkerCommand(p: OperatorProgram, path: Option[String]) =
    python(command(p, path))

  val id        = "command"
  def command(p: OperatorProgram, artifactPath: Option[String]): OperatorCommand =
    if (p.configuration.get("mode").contains("tool")) ToolCommand.command(p, artifactPath)
    else {
    val c = p.configuration
    require(c.keySet == Set("args", "stdin", "stdout"), "command requires args, stdin, stdout settings")
    val args = c("args") match {
      case values: java.util.List[?] =>
        values.asScala.map {
          case value: String if !value.contains('\u0000') => value
          case _                                          => throw new IllegalArgumentException("command args must be strings without NUL")
        }.toVector
      case _                         => throw new IllegalArgumentException("command args must be a list")
    }
    val input                                      = c("stdin") match {
      case value: String      => value
      case null               => null
      case _                  => throw new IllegalArgumentException("stdin must name a port or be null")
    }
    val output: Map[String, Any]                   = c("stdout") match {
      case values: java.util.Map[?, ?] =>
        values.asScala.iterator.map {
          case (key: String, value) => key -> value
          case _                    => throw new IllegalArgumentException("stdout keys must be strings")
        }.toMap
      case null               => Map.empty[String, Any]
      case _                  => throw new IllegalArgumentException("stdout must be a mapping")
    }
    require(
      c("stdout") == null || output.keySet == Set("port", "representation", "format"),
      "stdout requires port, representation, format"
    )
    require(output.isEmpty || output("representation") == "bytes", "command stdout supports bytes only")
    val outputPort                                 = output.getOrElse("port", null)
    val outputFormat                               = output.getOrElse("format", null)
    require(
      output.isEmpty || (
        outputPort.isInstanceOf[String] &&
          outputFormat.isInstanceOf[String] &&
          outputFormat.toString.nonEmpty
      ),
      "invalid stdout metadata"
    )
    require(
      p.inputs == (if (input == null) Map.empty
                   else Map(input -> Set("bytes"))),
      "command inputs must match stdin (a bytes port or null)"
    )
    require(p.artifact.isDefined == artifactPath.isDefined, "missing executable artifact path")
    require(
      p.entrypoint.startsWith("/") && !p.entrypoint.contains('\u0000'),
      "command entrypoint must be an absolute executable path"
    )
    require(
      p.artifact.isEmpty || p.entrypoint == artifactPath.get,
      "artifact entrypoint must equal its /operator/<filename> path"
    )
    val config                                     = new ObjectMapper().writeValueAsString(
      Map(
        "argv"     -> (Vector(p.entrypoint) ++ args).asJava,
        "stdin"    -> input,
        "port"     -> outputPort,
        "format"   -> outputFormat,
        "artifact" -> artifactPath.isDefined
      ).asJava
    )
    OperatorCommand(
      Some(
        Vector("/usr/local/bin/python", "-u", "-c", CommandBridge.launcher, config)
      ),
      Vector.empty,
      Map("PYTHONDONTWRITEBYTECODE" -> "1"),
      executableScratch = artifactPath.isDefined
    )
  }
}

// Python launcher: answers inference requests, or runs the command, feeds stdin from the input port and frames stdout.
private[executors] object CommandBridge {
  val launcher = """import json,os,shutil,struct,subprocess,sys,threading
import pyarrow.ipc as ipc

config=json.loads(sys.argv[1])
if len(sys.argv)>2 and sys.argv[2] in ('infer','infer-worker'):
    from xstream_operator.inference import descriptor,result,run_inference
    def infer_outputs(inputs,params):
        expected=set() if config['stdin'] is None else {config['stdin']}
        if set(inputs)!=expected:
            raise ValueError('command input ports do not match stdin')
        if expected and inputs[config['stdin']]['representations'] and inputs[config['stdin']]['representations']!=['bytes']:
            raise ValueError('command requires bytes input')
        return result({} if config['port'] is None else {config['port']:descriptor(['bytes'],[config['format']],certainty='known')})
    def preview_outputs(inputs,params,limits):
        raise ValueError('Native commands need a dedicated side-effect-free preview adapter; arbitrary executables are not run for samples')
    run_inference(infer_outputs,sys.argv[2:],preview=preview_outputs)
    sys.exit(0)
with open('/input/manifest.json') as f:
    manifest=json.load(f)
if (config['stdin'] is None and manifest) or (config['stdin'] is not None and (len(manifest)!=1 or manifest[0]['port']!=config['stdin'] or manifest[0]['representation']!='bytes')):
    raise ValueError('command requires one bytes input')
argv=config['argv']
if config['artifact']:
    target='/operator-work/program'
    shutil.copyfile(argv[0],target)
    os.chmod(target,0o500)
    argv[0]=target

def frame(kind,data=b'',**metadata):
    header=json.dumps(dict(type=kind,port=config['port'],**metadata)).encode()
    if len(header)>65536:
        raise ValueError('output header too large')
    sys.stdout.buffer.write(struct.pack('>II',len(header),len(data))+header+data)
    sys.stdout.buffer.flush()

process=subprocess.Popen(argv,stdin=subprocess.PIPE if config['stdin'] is not None else subprocess.DEVNULL,stdout=subprocess.PIPE,stderr=None,bufsize=0)
errors=[]
def feed():
    if config['stdin'] is None:
        return
    try:
        with open('/input/'+manifest[0]['file'],'rb') as source:
            with ipc.open_stream(source) as reader:
                for batch in reader:
                    for cell in batch.column(0):
                        data=memoryview(cell.as_py())
                        while data:
                            count=process.stdin.write(data)
                            if not count:
                                raise BrokenPipeError('command closed stdin')
                            data=data[count:]
    except BaseException as error:
        errors.append(error)
        process.kill()
    finally:
        process.stdin.close()

pump=threading.Thread(target=feed,daemon=True)
try:
    pump.start()
    if config['port'] is not None:
        frame('start',representation='bytes',format=config['format'])
    while True:
        chunk=process.stdout.read(65536)
        if not chunk:
            break
        if config['port'] is not None:
            frame('data',chunk)
    status=process.wait()
    if errors:
        raise errors[0]
    if status!=0:
        raise RuntimeError('command exited with status '+str(status))
    pump.join()
    if errors:
        raise errors[0]
    if config['port'] is not None:
        frame('end')
finally:
    if process.poll() is None:
        process.kill()
    process.wait()
    process.stdout.close()
"""
}

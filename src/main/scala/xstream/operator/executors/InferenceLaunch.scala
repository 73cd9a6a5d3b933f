/*
 * Turns an operator command into an inference worker command. The interpreter argv is kept, the
 * arguments are replaced with infer-worker and two FIFO paths, and the worker files are added to
 * the command's files. For the JVM, the worker JAR is prepended to the classpath. For Python, a
 * bootstrap script runs before the launcher and routes run_inference to the SDK's serve_inference.
 */
package xstream.operator.executors

import xstream.execution.OperatorCommand

private[executors] object InferenceLaunch:
  private val arguments = Vector(
    "infer-worker",
    "/input/requests.fifo",
    "/input/responses.fifo"
  )

  def jvm(command: OperatorCommand) =
    val entry = command.entrypoint.get
    val cp = entry.indexOf("-cp")
    require(cp >= 0, "JVM worker requires a classpath")
    // Put the inference worker jar in front of the existing classpath
    command.copy(
      entrypoint =
        Some(entry.updated(cp + 1, s"/input/inference-worker.jar:${entry(cp + 1)}")),
      arguments = arguments,
      files = command.files + ("inference-worker.jar" -> JvmGroup.worker)
    )

  /**
   * Reads a classpath resource fully and closes the stream even when the read fails.
   */
  private def resource(name: String) =
    val in = getClass.getResourceAsStream(s"/$name")
    require(in != null, "missing worker SDK resource")
    try in.readAllBytes()
    finally in.close()

  private val bootstrap = """import importlib.util,sys
_worker_args=sys.argv[-3:]
_spec=importlib.util.spec_from_file_location('xstream_operator','/input/worker-sdk.py',submodule_search_locations=['/input'])
_sdk=importlib.util.module_from_spec(_spec)
sys.modules['xstream_operator']=_sdk
_spec.loader.exec_module(_sdk)
_protocol=sys.modules['xstream_operator.inference']
def _serve(method,args=None,output=None,preview=None):
    return _protocol.serve_inference(method,_worker_args,preview=preview)
_protocol.run_inference=_serve
_sdk.run_inference=_serve
"""

  /**
   * When "-c" is absent, indexOf gives -1, so script is 0 and the require fails. The bootstrap
   * ends in a newline so the launcher starts on a fresh line, and it takes the last three argv
   * entries as the worker arguments.
   */
  def python(command: OperatorCommand) =
    val entry = command.entrypoint.get
    val script = entry.indexOf("-c") + 1
    require(script > 0, "Python worker requires a launcher")
    // Run the worker bootstrap ahead of the launcher script
    command.copy(
      entrypoint = Some(entry.updated(script, bootstrap + entry(script))),
      arguments = arguments,
      files = command.files ++ Map(
        "worker-sdk.py" -> resource("group-sdk.py"),
        "inference.py" -> resource("inference.py")
      )
    )

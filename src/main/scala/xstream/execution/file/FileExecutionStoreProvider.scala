/*
 * Registers the "file" execution store kind, which opens a FileExecutionStore on one directory
 * setting.
 */
package xstream.execution.file

import java.nio.file.Path
import xstream.execution.{ExecutionStore, ExecutionStoreProvider}

class FileExecutionStoreProvider extends ExecutionStoreProvider {
  override val id = "file"

  override def open(settings: Map[String, AnyRef], readOnly: Boolean): ExecutionStore = {
    // Any missing or extra setting key fails.
    require(settings.keySet == Set("directory"), "file execution store requires directory")
    new FileExecutionStore(Path.of(settings("directory").toString), readOnly)
  }
}

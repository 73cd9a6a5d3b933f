/*
 * Builds a file checkpoint store, registered as "file", from settings that must name a directory
 * and may set the total and per-checkpoint quotas, defaulting to 1 GiB and 256 MiB.
 */
package xstream.execution.file

import java.nio.file.*
import xstream.execution.*

class FileCheckpointStoreProvider extends CheckpointStoreProvider:
  val id = "file"
  def open(settings: Map[String, AnyRef]): CheckpointStore =
    require(
      settings.keySet.subsetOf(Set("directory", "max_bytes", "max_checkpoint_bytes")) &&
        settings.contains("directory"),
      "invalid file checkpoint settings"
    )
    // Values must be all digits after `toString`; "0" matches but is rejected as not positive.
    def number(k: String, d: Long) =
      val v = settings.get(k).map(_.toString).getOrElse(d.toString)
      require(v.matches("[0-9]+"), s"$k must be a positive integer")
      val n = v.toLong
      require(n > 0, s"$k must be positive")
      n
    FileCheckpointStore(
      Path.of(settings("directory").toString),
      number("max_bytes", 1073741824L),
      number("max_checkpoint_bytes", 268435456L)
    )

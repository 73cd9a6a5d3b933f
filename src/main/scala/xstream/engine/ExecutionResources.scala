/*
 * Models the tmpfs and memory sizes for one execution, in megabytes, and the host-wide caps on
 * them; both are built from JSON, with defaults for absent keys and range checks. A parsed
 * ExecutionResources is checked against the host's ExecutionResourceLimits through validate, and
 * can also emit itself as JSON, a tmpfs mount-option string and a byte count.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import xstream.util.Json._

final case class ExecutionResources(tmpSizeMb: Long = 512, memoryMb: Long = 1024) {
  require(tmpSizeMb >= 1 && tmpSizeMb <= 1048576, "resources.tmp_size_mb must be between 1 and 1048576")
  require(memoryMb >= 128 && memoryMb <= 1048576, "resources.memory_mb must be between 128 and 1048576")
  // The defaults pass because 512 < 1024; setting tmp equal to memory, as in 1024 and 1024, fails.
  require(tmpSizeMb < memoryMb, "resources.tmp_size_mb must be less than resources.memory_mb; tmpfs shares container memory")

  def json: JsonNode = obj()
    .put("tmp_size_mb", tmpSizeMb)
    .put("memory_mb", memoryMb)

  /**
   * For 512 this yields rw,noexec,nosuid,nodev,size=512m.
   */
  def tmpMount: String = s"rw,noexec,nosuid,nodev,size=${tmpSizeMb}m"

  /**
   * The Long literals keep the product in Long, so 1024 gives 1073741824.
   */
  def memoryBytes: Long = memoryMb * 1024L * 1024L
}

object ExecutionResources {
  def parse(n: JsonNode): ExecutionResources = {
    // No key is listed as required; number gets the same bounds as the constructor's require
    // checks.
    fields(n, Set(), Set("tmp_size_mb", "memory_mb"))
    ExecutionResources(
      tmpSizeMb = if (n.has("tmp_size_mb")) number(n, "tmp_size_mb", 1, 1048576) else 512,
      memoryMb = if (n.has("memory_mb")) number(n, "memory_mb", 128, 1048576) else 1024)
  }
}

final case class ExecutionResourceLimits(maxTmpSizeMb: Long = 8192, maxMemoryMb: Long = 16384) {
  require(maxTmpSizeMb >= 512 && maxTmpSizeMb <= 1048576, "max_tmp_size_mb must be between 512 and 1048576")
  require(maxMemoryMb >= 1024 && maxMemoryMb <= 1048576, "max_memory_mb must be between 1024 and 1048576")

  /**
   * Only the upper bounds are compared, because r's own constructor already enforced its lower
   * bounds and tmp < memory.
   */
  def validate(r: ExecutionResources): Unit = {
    require(r.tmpSizeMb <= maxTmpSizeMb, "resources.tmp_size_mb exceeds host max_tmp_size_mb")
    require(r.memoryMb <= maxMemoryMb, "resources.memory_mb exceeds host max_memory_mb")
  }
}

object ExecutionResourceLimits {
  def parse(n: JsonNode): ExecutionResourceLimits = {
    fields(n, Set(), Set("max_tmp_size_mb", "max_memory_mb"))
    ExecutionResourceLimits(
      maxTmpSizeMb = if (n.has("max_tmp_size_mb")) number(n, "max_tmp_size_mb", 512, 1048576) else 8192,
      maxMemoryMb = if (n.has("max_memory_mb")) number(n, "max_memory_mb", 1024, 1048576) else 16384)
  }
}

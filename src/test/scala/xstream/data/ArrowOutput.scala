package xstream.data

import java.io.ByteArrayInputStream
import java.nio.file.{Files, Path}
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader
import scala.jdk.CollectionConverters.*
import scala.util.Using
import xstream.RunnerSupport

/** Helpers for runner tests over a `directory` dataset: reader overrides and Arrow stdout. */
object ArrowOutput:
  final case class Stream(view: String, descriptor: String, rows: Vector[Map[String, String]])

  /** The runner's stdout read as the Arrow IPC streams it holds, one a data frame; values as text. */
  def streams(out: Array[Byte]): Vector[Stream] =
    val in = ByteArrayInputStream(out)
    Using.resource(RootAllocator()) { allocator =>
      Iterator.continually(in.available > 0).takeWhile(identity).map { _ =>
        Using.resource(ArrowStreamReader(in, allocator)) { reader =>
          val root = reader.getVectorSchemaRoot
          val meta = root.getSchema.getCustomMetadata
          val rows = Vector.newBuilder[Map[String, String]]
          while reader.loadNextBatch() do
            for i <- 0 until root.getRowCount do
              rows += root.getFieldVectors.asScala.map(v => v.getName -> String.valueOf(v.getObject(i))).toMap
          Stream(meta.get("xstream.view"), meta.get("xstream.descriptor"), rows.result())
        }
      }.toVector
    }

  /** RunnerSupport.config with `reader_overrides` (a YAML flow mapping) on the `data` dataset. */
  def config(work: Path, data: Path, overrides: String): Path =
    val base = Files.readString(RunnerSupport.config(work, data))
    RunnerSupport.write(work, "config.yaml", base.replace("local_operator_library:", s"    reader_overrides: $overrides\nlocal_operator_library:"))

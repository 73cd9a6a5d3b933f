/*
 * Runs the example jobs end to end through the RunnerSupport helpers and checks what they print,
 * in exact text or raw bytes, and how they fail. The last test also checks that a failed run
 * leaves a "failed" "local_job" record in the execution history under the work directory.
 */
package xstream.runner

import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.RunnerSupport.*

class ExampleJobTest:
  @Test def exampleJobPrintsTheSelectedRows(): Unit =
    val r = run("examples/config.yaml", "examples/job.yaml", "examples/variables.yaml", "examples/policy.yaml")
    assertEquals(None, r.failure)
    // Two selected rows are expected as JSON lines, each ending in a newline.
    assertEquals("{\"name\":\"Lyon\",\"population\":522000}\n{\"name\":\"Graz\",\"population\":291000}\n", r.text)

  @Test def bytesViewPrintsTheFileAsItIs(): Unit =
    val work = Files.createTempDirectory("bytes")
    val config = xstream.RunnerSupport.config(work, Path.of("examples/data").toAbsolutePath)
    val r = run(config, readJob(work, "{uri: \"context:/data/cities.csv\", view: bytes}"))
    assertEquals(None, r.failure)
    // The bytes view must reproduce the source file byte for byte.
    assertArrayEquals(Files.readAllBytes(Path.of("examples/data/cities.csv")), r.out)

  @Test def refusesTwoOutputsAndMissingItems(): Unit =
    val work = Files.createTempDirectory("refusals")
    val config = xstream.RunnerSupport.config(work, Path.of("examples/data").toAbsolutePath)
    // Makes a two-output job from the one-output job text by adding a second output, "again", and
    // a second step with id "other". This only works if the generated job contains the literal
    // "{result: read}".
    val two = write(work, "two.yaml", Files.readString(readJob(work, "{uri: \"context:/data/cities.csv\"}"))
      .replace("{result: read}", "{result: read, again: other}") +
      "  - id: other\n    operator: item_source@1.0\n    inputs: {}\n    params: {uri: \"context:/data/cities.csv\"}\n")
    assertTrue(run(config, two).message.contains("exactly one selected output"))
    val missing = run(config, readJob(work, "{uri: \"context:/data/nope.csv\", view: bytes}"))
    assertTrue(missing.message.contains("logical item not found: /nope.csv"), missing.message)
    // The missing-item run above should have left a failed record here.
    val history = xstream.RunnerSupport.history("list", work.resolve("executions"))
    assertTrue(history.contains("\"state\" : \"failed\"") && history.contains("\"kind\" : \"local_job\""), history)


/*
 * Tests the engine's execution policy. Retries discard a failed attempt's streamed output,
 * timeouts expire steps and remove their Docker containers, resource requests and task slots are
 * held to host limits, and checkpoints are reused across attempts. setup builds a work folder from
 * JvmOperatorsTest with four test operators and a config whose data dataset is that folder. Each
 * test runs chained jobs with a policy YAML file, then reads execution records from the executions
 * directory. flipWhenFlakyFails changes flag.txt from a background thread so that the first flaky
 * attempt fails and a retry can succeed.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.{Files, Path}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters.*
import xstream.RunnerSupport.*
import xstream.operator.JvmOperatorsTest.{chain, jvm}

class ExecutionPolicyTest:
  private val cities = Files.readString(Path.of("examples/data/cities.csv"))
  private val source = "{uri: \"context:/data/cities.csv\", view: bytes}"
  /**
   * The text placed between a discarded attempt's output and the next attempt's output.
   */
  private val marker = "\n**** XSTREAM: ATTEMPT DISCARDED ****\n"

  private def retriedOutput(expected: String, text: String): Unit =
    // The failed attempt has streamed only the first line of the expected text. Then comes the
    // marker, then the retry's full output.
    assertEquals(expected.linesIterator.next() + "\n" + marker + expected, text)

  /** A work folder that is also the `data` dataset (cities.csv, flag.txt saying "fail"), with the test operators and `extra` config. */
  private def setup(extra: String = ""): (Path, Path) =
    // Maps each test operator name to a JVM manifest for class xstream.operator.<Main>, with bytes
    // in and bytes out.
    val (work, base) = xstream.operator.JvmOperatorsTest.setup(
      Seq("flaky" -> "Flaky", "upper" -> "Upper", "faulty" -> "Faulty", "limits" -> "Limits")
        .map((name, main) => name -> jvm(name, s"xstream.operator.$main", "bytes", "bytes"))*)
    Files.writeString(work.resolve("cities.csv"), cities)
    Files.writeString(work.resolve("flag.txt"), "fail")
    write(work, "vars.yaml", "{}")
    (work, write(work, "config.yaml", Files.readString(base).replace(Path.of("examples/data").toAbsolutePath.toString, work.toString) + s"\n$extra\n"))

  private def records(work: Path): Vector[JsonNode] = xstream.RunnerSupport.records(work.resolve("executions"))

  private def tasks(work: Path, id: String) = records(work).filter(_.path("task_id").asText == id)
  private def jobs(work: Path) = records(work).filter(_.path("kind").asText == "local_job")

  /** Flips the flag to "ok" once the failed attempt's first line is on stdout; that attempt then fails. */
  private def flipWhenFlakyFails(work: Path): Unit =
    // output is RunnerSupport's stdout buffer. The loop waits until it is a new buffer object,
    // meaning a new run has started, and until it holds a newline.
    val before = output
    val flip = Thread(() =>
      while (output eq before) || !output.toString(java.nio.charset.StandardCharsets.UTF_8).contains("\n") do Thread.sleep(50)
      Files.move(Files.writeString(work.resolve("flag.new"), "ok"), work.resolve("flag.txt"), java.nio.file.StandardCopyOption.ATOMIC_MOVE): Unit)
    // Daemon, so a thread that is still waiting does not keep the JVM alive.
    flip.setDaemon(true); flip.start()

  @Test def aRetryDiscardsTheFailedAttemptAndRunsAgain(): Unit =
    val (work, config) = setup()
    val job = chain(work, source, "flaky" -> "flaky@1.0")
    flipWhenFlakyFails(work)
    val retried = run(config, job, work.resolve("vars.yaml"), write(work, "p1.yaml", "max_retries: 1"))
    assertEquals(None, retried.failure, retried.err)
    retriedOutput(cities, retried.text)
    assertTrue(retried.err.contains("Job attempt discarded; previously streamed stdout belongs to the failed attempt"), retried.err)
    assertEquals(Vector("failed", "succeeded"), jobs(work).head.path("attempts").elements.asScala.map(_.path("state").asText).toVector)
    // Reset the flag and re-arm the flip. With max_retries 0, the single failed attempt ends the
    // job, which leaves one succeeded and one failed job record.
    Files.writeString(work.resolve("flag.txt"), "fail")
    flipWhenFlakyFails(work)
    val failed = run(config, job, work.resolve("vars.yaml"), write(work, "p0.yaml", "max_retries: 0"))
    assertTrue(failed.message.contains("flaky operator failed"), failed.message)
    assertEquals(Set("succeeded", "failed"), jobs(work).map(_.path("state").asText).toSet)

  @Test def aStepPastTheTimeoutExpiresAndItsContainerIsRemoved(): Unit =
    // The timeout comes from the policy file, or from the config's execution_timeout_seconds without one.
    for (extra, policy) <- Seq("" -> Some("timeout_seconds: 2"), "execution_timeout_seconds: 2" -> None) do
      val (work, config) = setup(extra)
      // Policy is None in the second pass, so only the config's execution_timeout_seconds applies.
      val expired = run(Seq(config, chain(work, source, "expiring" -> "faulty@1.0"), work.resolve("vars.yaml")) ++ policy.map(write(work, "p.yaml", _))*)
      assertTrue(expired.failure.exists(_.isInstanceOf[java.util.concurrent.TimeoutException]), expired.message)
      assertEquals(Vector("expired"), jobs(work).map(_.path("state").asText))
      assertEquals(Vector("expired"), jobs(work).flatMap(_.path("attempts").elements.asScala.map(_.path("state").asText)), jobs(work).toString)
      assertTrue(expired.err.contains("timed out"), expired.err)
      // The step's own record and its container's removal may finish just after the runner returns.
      def containers = String(ProcessBuilder("docker", "ps", "-aq", "--filter", "label=xstream.step=expiring").start().getInputStream.readAllBytes()).trim
      // Polls every 100 ms, up to 100 times, until the step record is expired and no container
      // carries the step's label.
      val settled = Iterator.continually { Thread.sleep(100); tasks(work, "expiring").map(_.path("state").asText) == Vector("expired") && containers.isEmpty }
      assertTrue(settled.take(100).contains(true), s"${tasks(work, "expiring")} [$containers]")
    // A step that exits without reading its large input fails at once instead of waiting out the timeout.
    val (work, config) = setup()
    // 4 << 20 bytes, which is 4 MiB.
    Files.write(work.resolve("large.bin"), Array.fill[Byte](4 << 20)(65))
    val unread = run(config, chain(work, "{uri: \"context:/data/large.bin\", view: bytes}", "unread" -> "faulty@1.0, params: {mode: unread}"),
      work.resolve("vars.yaml"), write(work, "p.yaml", "timeout_seconds: 30"))
    // forall on None is true, so this passes only if the run failed with something other than a
    // TimeoutException.
    assertFalse(unread.failure.forall(_.isInstanceOf[java.util.concurrent.TimeoutException]), unread.message)

  @Test def resourcesAndTaskSlotsStayWithinTheHostLimits(): Unit =
    val (work, config) = setup("execution_resources: {max_memory_mb: 2048, max_tmp_size_mb: 1024}")
    val job = chain(work, source, "limits" -> "limits@1.0")
    val within = run(config, job, work.resolve("vars.yaml"), write(work, "ok.yaml", "resources: {memory_mb: 1536, tmp_size_mb: 600}"))
    assertEquals(None, within.failure, within.err)
    // The limits operator prints the tmp size and memory in bytes: 600 << 20 = 629145600 and 1536
    // << 20 = 1610612736.
    assertEquals(s"${600L << 20} ${1536L << 20}\n", within.text)
    val above = run(config, job, work.resolve("vars.yaml"), write(work, "big.yaml", "resources: {memory_mb: 4096}"))
    assertEquals("requirement failed: resources.memory_mb exceeds host max_memory_mb", above.message)
    // Only the run within limits left a limits task record; the refused run created none.
    assertEquals(1, records(work).count(_.path("task_id").asText == "limits"))
    // A single slot with isolated fusion cannot hold the two upper steps, so the job is refused
    // before step a runs.
    val oneSlot = write(work, "one.yaml", Files.readString(config) + "max_concurrent_tasks: 1\noperator_fusion: isolated\n")
    val two = run(oneSlot, chain(work, source, "a" -> "upper@1.0", "b" -> "upper@1.0"))
    assertEquals("requirement failed: pipeline needs more local task slots; increase max_concurrent_tasks", two.message)
    assertTrue(tasks(work, "a").isEmpty)
    // A remote input whose read and close fail still gives its task slot back.
    val host = LocalEngine(xstream.util.YamlDocument.parse(Files.readString(config)), xstream.data.PluginEnvironment(), (_, _, _) =>
      new xstream.execution.FrameSource { def next() = sys.error("remote read failed"); def close() = sys.error("remote close failed") })
    try
      val plan = JobPlan(Vector(Task("a", Map("source" -> InputBinding(uri = Some("remote:a"))), "upper@1.0", java.util.LinkedHashMap())), Map.empty)
      assertThrows(classOf[RuntimeException], () => host.engine.execute(plan, ExecutionPolicy.parse(xstream.util.Json.obj(), plan),
        host.executionHistory.begin("local_job"), _ => (), xstream.execution.StreamCancel()))
      // After the failed remote read and close, every permit is back.
      assertEquals(host.maxConcurrentTasks, host.taskSlots.availablePermits)
    finally host.close()

  @Test def aCheckpointedStepRunsOnceAcrossAttempts(): Unit =
    val (work, config) = setup(s"checkpoint_store: {provider: file, settings: {directory: \"${Files.createTempDirectory("checkpoints")}\"}}")
    val job = chain(work, source, "up" -> "upper@1.0", "flaky" -> "flaky@1.0")
    val checkpointed = write(work, "p.yaml", "max_retries: 1\ncheckpoints: {up: [result]}")
    flipWhenFlakyFails(work)
    val result = run(config, job, work.resolve("vars.yaml"), checkpointed)
    assertEquals(None, result.failure, result.err)
    retriedOutput(cities.toUpperCase, result.text)
    // Ordered by creation time: the first attempt ran up, and the retry reused its checkpoint.
    assertEquals(Vector(false, true), tasks(work, "up").sortBy(_.path("created_at_ms").asLong).map(_.path("checkpoint_reused").asBoolean))
    // read ran once because the checkpointed up served the retry, while flaky ran in both
    // attempts.
    assertEquals(1, tasks(work, "read").size)
    assertEquals(2, tasks(work, "flaky").size)
    val unconsumed = run(config, job, work.resolve("vars.yaml"), write(work, "bad.yaml", "checkpoints: {up: [other]}"))
    assertEquals("requirement failed: unknown or unconnected checkpoint output: up", unconsumed.message)
    // Removes the checkpoint_store setting so that the checkpointed policy is refused.
    val noStore = write(work, "plain.yaml", Files.readString(config).replaceAll("checkpoint_store.*", ""))
    assertEquals("checkpoints require checkpoint_store", run(noStore, job, work.resolve("vars.yaml"), checkpointed).message)

/*
 * Tests Jobs.parse on a minimal read-then-sink job: the client sink becomes an output mapping
 * rather than a step. Unknown keys, unknown upstream ids and a repeated top-level key are refused.
 */
package xstream.engine

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class JobsTest:
  private val job =
    """name: read
      |steps:
      |  - id: read
      |    operator: item_source@1.0
      |    inputs: {}
      |    params: {uri: "context:/data/a.csv", view: records}
      |  - id: out
      |    operator: client_sink@1.0
      |    inputs: {result: read}
      |""".stripMargin

  @Test def parsesATwoStepJob(): Unit =
    val plan = Jobs.parse(job)
    assertEquals(Vector("read"), plan.steps.map(_.id))
    assertEquals(Map("result" -> ("read", "result")), plan.outputs)
    assertEquals(Set(Jobs.ItemSource, Jobs.ClientSink), plan.requiredOperators)

  @Test def refusesUnknownKeysAndUnknownUpstreamSteps(): Unit =
    def refused(text: String) = assertThrows(classOf[IllegalArgumentException], () => Jobs.parse(text)).getMessage
    assertEquals("requirement failed: invalid step settings", refused(job.replace("    inputs: {}", "    inputs: {}\n    retries: 2")))
    assertEquals("requirement failed: invalid job settings", refused(job + "extra: 1\n"))
    assertEquals("requirement failed: unknown upstream step", refused(job.replace("{result: read}", "{result: other}")))
    // The repeated name key makes the YAML itself invalid.
    assertTrue(refused(job + "name: again\n").contains("invalid job YAML"))

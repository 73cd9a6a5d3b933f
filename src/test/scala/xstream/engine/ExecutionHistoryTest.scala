/*
 * Checks the history list and get commands against a FileExecutionStore directory: an empty
 * listing, a record written through ExecutionHistory, and an unknown id being refused.
 */
package xstream.engine

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.execution.file.FileExecutionStore
import xstream.RunnerSupport.history

class ExecutionHistoryTest:
  @Test def viewerListsAndGetsRecords(): Unit =
    val directory = Files.createTempDirectory("history")
    // An empty store lists as a pretty-printed empty JSON array.
    assertEquals("[ ]", history("list", directory.toString).trim)
    val records = ExecutionHistory(FileExecutionStore(directory, false))
    // The store is closed before the history commands read the same directory.
    try records.begin("local_job", "job-1").update("succeeded")
    finally records.close()
    assertTrue(history("list", directory.toString).contains("\"state\" : \"succeeded\""))
    assertTrue(history("get", directory.toString, "job-1").contains("\"kind\" : \"local_job\""))
    val error = assertThrows(classOf[IllegalArgumentException], () => history("get", directory.toString, "job-2"))
    assertEquals("unknown execution record", error.getMessage)

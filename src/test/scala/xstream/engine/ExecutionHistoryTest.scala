package xstream.engine

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.execution.file.FileExecutionStore

class ExecutionHistoryTest:
  private def admin(args: String*): String =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(ExecutionHistoryAdmin.main(args.toArray))
    out.toString

  @Test def viewerListsAndGetsRecords(): Unit =
    val directory = Files.createTempDirectory("history")
    assertEquals("[ ]", admin("list", directory.toString).trim)
    val history = ExecutionHistory(FileExecutionStore(directory, false))
    try history.begin("local_job", "job-1").update("succeeded")
    finally history.close()
    assertTrue(admin("list", directory.toString).contains("\"state\" : \"succeeded\""))
    assertTrue(admin("get", directory.toString, "job-1").contains("\"kind\" : \"local_job\""))
    val error = assertThrows(classOf[IllegalArgumentException], () => admin("get", directory.toString, "job-2"))
    assertEquals("unknown execution record", error.getMessage)

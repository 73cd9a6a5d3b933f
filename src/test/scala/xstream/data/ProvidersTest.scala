/*
 * Creates an H2 database file with PRODUCTS and HIDDEN tables and a cities csv, then writes
 * configs that expose them through sqldb, mixed and mounted datasets, a mounted directory and the
 * static catalog. Each test runs item_source SQL reads through the runner against those configs.
 * Every config shares one jdbc source, shop, whose tables list names only PRODUCTS, and this is
 * why reads of HIDDEN fail. One test also builds an SqlScanPlan directly to see which WHERE terms
 * go to the database.
 */
package xstream.data

import java.io.ByteArrayInputStream
import java.nio.file.{Files, Path}
import java.sql.DriverManager
import scala.jdk.CollectionConverters.*
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xstream.RunnerSupport.*
import xstream.data.files.SqlScanPlan
import xstream.execution.ItemSql

/** The mixed, sqldb, mounted and static catalog providers, run through the runner. */
class ProvidersTest:
  private val work = Files.createTempDirectory("providers")
  /**
   * A file-backed H2 url inside the temp folder, so the tables created here are seen by the
   * runner's own connection.
   */
  private val url = s"jdbc:h2:${work.resolve("shop")}"
  locally {
    // The password is the value of PATH, which the test JVM has: the source reads it with password_env.
    val c = DriverManager.getConnection(url, "app", System.getenv("PATH"))
    try c.createStatement().execute("CREATE TABLE PRODUCTS(ID INT, NAME VARCHAR(20), STOCK INT);" +
      "INSERT INTO PRODUCTS VALUES (1, 'apple', 5), (2, 'pear', 0), (3, 'plum', 9); CREATE TABLE HIDDEN(ID INT)")
    finally c.close()
  }
  write(work, "cities.csv", "name,population\nLyon,522000\nBrest,139000\n")

  /**
   * A distinct file name keeps an earlier config intact when a test writes more than one.
   */
  private def config(text: String, name: String = "config.yaml") = write(work, name,
    s"""sources:
       |  shop: {provider: jdbc, settings: {url: "$url", user: app, password_env: PATH, tables: [PRODUCTS]}}
       |local_operator_library: "${Path.of("operators").toAbsolutePath}"
       |execution_directory: "${work.resolve("executions")}"
       |operator_cache: "${work.resolve("cache")}"
       |$text""".stripMargin)
  private def sql(config: Path, uri: String, query: String) =
    // The query is spliced inside a double-quoted YAML string, so it cannot contain a double
    // quote.
    run(config, readJob(work, s"{uri: \"context:$uri\", sql: \"$query\"}"))

  @Test def sqldbPushesNumericTermsAndFiltersTextAfter(): Unit =
    val c = config("datasets:\n  shop: {provider: sqldb, source: {connection: shop}, tables: {/products: {table: PRODUCTS}, /hidden: {table: HIDDEN}}}\n")
    val query = "SELECT NAME FROM source WHERE STOCK > 0 AND NAME <> 'plum'"
    val r = sql(c, "/shop/products", query)
    assertEquals(None, r.failure)
    assertEquals("{\"NAME\":\"apple\"}\n", r.text)
    val schema = Schema(List(Field.nullable("NAME", ArrowType.Utf8()), Field.nullable("STOCK", ArrowType.Int(64, true))).asJava)
    // The plan's WHERE leaves out NAME <> 'plum', yet the runner result above excludes plum, so
    // that text term is applied to the fetched rows.
    val plan = SqlScanPlan.build(ItemSql.parse(query), schema, s => s"\"$s\"")
    // The numeric literal is bound as a BigDecimal parameter, and the column is quoted by the
    // function passed in.
    assertEquals((" WHERE \"STOCK\" > ?", Seq(java.math.BigDecimal("0"))), (plan.where, plan.parameters))
    // The bytes view of a table is an Arrow stream of every row, with no filter applied.
    val bytes = run(c, readJob(work, "{uri: \"context:/shop/products\", view: bytes}"))
    val names = Vector.newBuilder[String]
    val allocator = RootAllocator()
    val reader = ArrowStreamReader(ByteArrayInputStream(bytes.out), allocator)
    while reader.loadNextBatch() do
      val v = reader.getVectorSchemaRoot.getVector("NAME")
      names ++= (0 until v.getValueCount).map(v.getObject(_).toString)
    reader.close(); allocator.close()
    assertEquals(Vector("apple", "pear", "plum"), names.result())
    // HIDDEN is mapped in the dataset but is not in the source's tables list, so the read fails.
    val hidden = sql(c, "/shop/hidden", "SELECT * FROM source")
    assertTrue(hidden.message.contains("SQL table not found: HIDDEN"), hidden.message)
    // The test expects this variable name to be absent from the environment, so the credential
    // lookup fails.
    val unset = sql(write(work, "unset.yaml", Files.readString(c).replace("password_env: PATH", "password_env: XSTREAM_UNSET_7")),
      "/shop/products", "SELECT * FROM source")
    assertTrue(unset.message.contains("missing credential environment variable"), unset.message)

  @Test def mixedAndMountedDatasets(): Unit =
    // One mixed dataset with a file item and a table item from the shop source, reused inline in
    // the mounts below.
    val mixed = s"{provider: mixed, items: {/cities.csv: {file: \"${work.resolve("cities.csv")}\"}, /db/products: {sql: shop, table: PRODUCTS}}}"
    val c = config(s"datasets:\n  mix: $mixed\n  all:\n    provider: mounted\n    mounts:\n" +
      s"      /files: {dataset: $mixed}\n      /tables: {root: /db, dataset: $mixed}\n")
    assertEquals("{\"name\":\"Lyon\"}\n", sql(c, "/mix/cities.csv", "SELECT name FROM source WHERE population > 200000").text)
    assertEquals("{\"ID\":2}\n", sql(c, "/mix/db/products", "SELECT ID FROM source WHERE STOCK = 0").text)
    assertEquals("{\"name\":\"Brest\"}\n", sql(c, "/all/files/cities.csv", "SELECT name FROM source WHERE name = 'Brest'").text)
    assertEquals("{\"NAME\":\"plum\"}\n", sql(c, "/all/tables/products", "SELECT NAME FROM source WHERE ID = 3").text)
    // /a/b lies inside /a, and the mounted provider refuses such overlapping mounts.
    val nested = config(s"datasets:\n  all: {provider: mounted, mounts: {/a: {dataset: $mixed}, /a/b: {dataset: $mixed}}}\n", "nested.yaml")
    assertTrue(sql(nested, "/all/a/cities.csv", "SELECT * FROM source").message.contains("overlapping mounts"))

  @Test def mountedFolderListsItemsByTheirMountedPaths(): Unit =
    Files.createDirectories(work.resolve("dir/sub"))
    Files.copy(work.resolve("cities.csv"), work.resolve("dir/sub/towns.csv"), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    val c = config(s"datasets:\n  all: {provider: mounted, mounts: {/dir: {dataset: {provider: directory, source: {root: \"${work.resolve("dir")}\"}}}}}\n", "mounts.yaml")
    val items = run(c, readJob(work, "{uri: \"context:/all/dir\", view: items, selection: {recursive: true}}"))
    assertEquals(None, items.failure, items.message)
    val uris = ArrowOutput.streams(items.out).flatMap(_.rows.map(_("uri")))
    // Listed uris use the mount path /all/dir and not the folder on disk; the recursive listing
    // gives the subfolder before its file.
    assertEquals(Vector("context:/all/dir/sub", "context:/all/dir/sub/towns.csv"), uris)
    assertEquals("{\"name\":\"Lyon\"}\n", sql(c, "/all/dir/sub/towns.csv", "SELECT name FROM source WHERE population > 200000").text)

  @Test def explicitStaticCatalogIsTheDefault(): Unit =
    // With no datasets and no catalog, any uri is reported as unavailable.
    val none = sql(config(""), "/any/item", "SELECT * FROM source")
    val static = sql(config("data_catalog: {provider: static}\n", "static.yaml"), "/any/item", "SELECT * FROM source")
    assertTrue(none.message.contains("dataset unavailable"), none.message)
    // An explicit static catalog produces exactly the same message as having no catalog setting.
    assertEquals(none.message, static.message)
    val both = config(s"data_catalog: {provider: static}\ndatasets:\n  mix: {provider: mixed, items: {/db/t: {sql: shop, table: PRODUCTS}}}\n", "both.yaml")
    assertTrue(sql(both, "/mix/db/t", "SELECT * FROM source").message.contains("datasets and data_catalog are mutually exclusive"))

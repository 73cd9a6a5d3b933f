/*
 * Tests that item_source, run through the runner, reads FASTA sequences, FITS images and binary
 * tables, and NetCDF variables from a temporary data folder and returns them as Arrow views or
 * JSON records. Each instance makes its own work folder and writes the FASTA file when it is
 * constructed. Each test then writes its own binary files into the same data folder before running
 * read jobs. streams runs a job, asserts that it did not fail, and decodes the Arrow output into
 * streams that carry a view, a descriptor and rows.
 */
package xstream.data

import java.nio.file.Files
import nom.tam.fits.{BinaryTableHDU, Fits, FitsFactory}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ucar.ma2.{Array as NcArray, DataType}
import ucar.nc2.{Attribute, NetcdfFileWriter}
import xstream.RunnerSupport.*

/** fasta sequences, fits images and tables, netcdf variables read by item_source through the runner. */
class ScientificViewsTest:
  private val work = Files.createTempDirectory("scientific")
  private val data = work.resolve("data")
  // Sequence s1 spans two lines and must come back joined as "ACGTACGTACGGTT". The s2 header has
  // no text after its id, which is why its description is "null".
  write(data, "g.fasta", ">s1 first seq\nACGTACGTAC\nGGTT\n>s2\nTTTTAAAA\n")
  private val config = xstream.RunnerSupport.config(work, data)

  /**
   * Fails the test with the runner's message on any failure, so callers only ever inspect
   * successful output.
   */
  private def streams(params: String) =
    val r = run(config, readJob(work, params))
    assertEquals(None, r.failure, r.message)
    ArrowOutput.streams(r.out)

  @Test def fastaServesSequences(): Unit =
    val all = streams("{uri: \"context:/data/g.fasta/sequences\"}")
    assertEquals(Vector("sequence", "sequence"), all.map(_.view))
    assertEquals(Vector(Map("id" -> "s1", "offset" -> "0", "symbols" -> "ACGTACGTACGGTT", "last" -> "true", "description" -> "first seq"),
      Map("id" -> "s2", "offset" -> "0", "symbols" -> "TTTTAAAA", "last" -> "true", "description" -> "null")), all.map(_.rows.head))
    // Offset 2 and length 5 on "ACGTACGTACGGTT" take indexes 2 to 6, which gives "GTACG".
    val part = streams("{uri: \"context:/data/g.fasta/sequences\", view: sequence, selection: {ids: [s1], offset: 2, length: 5}}")
    assertEquals(Vector(Vector(("s1", "2", "GTACG"))), part.map(_.rows.map(r => (r("id"), r("offset"), r("symbols")))))

  @Test def fitsImagesServeArraysAndTablesServeRecords(): Unit =
    val fits = Fits()
    // A 3x4 int image holding i*10+j, flattened row by row into 0..3, 10..13, 20..23.
    fits.addHDU(FitsFactory.hduFactory(Array.tabulate(3, 4)((i, j) => i * 10 + j)))
    // Three columns of bytes, doubles and strings. Only column 0 is renamed to "b"; the other two
    // keep default names, "Column 2" and "Column 3".
    val table = FitsFactory.hduFactory(Array[AnyRef](Array[Byte](1, -1), Array(0.5, 1.5), Array("ab", "cd"))).asInstanceOf[BinaryTableHDU]
    table.setColumnName(0, "b", null)
    fits.addHDU(table)
    fits.write(data.resolve("sky.fits").toFile); fits.close()
    val image = streams("{uri: \"context:/data/sky.fits/hdu0\", view: array}")
    assertEquals("array", image.head.view)
    assertTrue(image.head.descriptor.contains("\"data_type\":\"int32\""), image.head.descriptor)
    assertEquals("[0,1,2,3,10,11,12,13,20,21,22,23]", image.head.rows.head("values"))
    // Origin [0,1], shape [2,2] and stride [2,2] take rows 0 and 2 and columns 1 and 3, giving 1,
    // 3, 21, 23.
    val section = streams("{uri: \"context:/data/sky.fits/hdu0\", view: array, selection: {origin: [0, 1], shape: [2, 2], stride: [2, 2]}}")
    assertEquals(Vector(("[0,1]", "[2,2]", "[1,3,21,23]")), section.flatMap(_.rows).map(r => (r("origin"), r("shape"), r("values"))))
    // FITS bytes are unsigned: -1 is 255.
    val records = run(config, readJob(work, "{uri: \"context:/data/sky.fits/hdu1\"}"))
    assertEquals("{\"b\":1,\"Column 2\":0.5,\"Column 3\":\"ab\"}\n{\"b\":255,\"Column 2\":1.5,\"Column 3\":\"cd\"}\n", records.text, records.message)
    // Only the second row has b = 255, so the query returns its "Column 3" value, "cd".
    assertEquals("{\"Column 3\":\"cd\"}\n", run(config, readJob(work,
      "{uri: \"context:/data/sky.fits/hdu1\", sql: \"SELECT \\\"Column 3\\\" FROM source WHERE b = 255\"}")).text)
    // hdu0 is an image, so asking for a records view is refused.
    assertTrue(run(config, readJob(work, "{uri: \"context:/data/sky.fits/hdu0\", view: records}")).message
      .contains("does not support requested view: records"))

  @Test def netcdfNumericVariablesServeArrays(): Unit =
    val w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, data.resolve("grid.nc").toString)
    // Dimension x has length 2 and y has length 3. Variable x shares its dimension's name, so the
    // descriptor links temp's x axis to item "/x" with unit "m".
    w.addDimension(null, "x", 2); w.addDimension(null, "y", 3)
    val temp = w.addVariable(null, "temp", DataType.FLOAT, "x y")
    val x = w.addVariable(null, "x", DataType.INT, "x")
    w.addVariableAttribute(x, Attribute("units", "m"))
    val flag = w.addVariable(null, "flag", DataType.BYTE, "y")
    // The _Unsigned attribute makes the byte variable report as uint8.
    w.addVariableAttribute(flag, Attribute("_Unsigned", "true"))
    // label is declared but never written.
    w.addVariable(null, "label", DataType.CHAR, "y")
    w.create()
    w.write(temp, NcArray.factory(DataType.FLOAT, Array(2, 3), Array(0.5f, 1.5f, 2.5f, 3.5f, 4.5f, 5.5f)))
    w.write(x, NcArray.factory(Array(100, 200)))
    w.write(flag, NcArray.factory(Array[Byte](7, 8, 9)))
    w.close()
    val all = streams("{uri: \"context:/data/grid.nc/temp\"}")
    assertEquals(Vector("array"), all.map(_.view))
    assertTrue(all.head.descriptor.contains("{\"name\":\"x\",\"length\":2,\"coordinate_item\":\"/x\",\"unit\":\"m\"}"), all.head.descriptor)
    assertEquals("[0.5,1.5,2.5,3.5,4.5,5.5]", all.head.rows.head("values"))
    // Origin [1,0], shape [1,2] and stride [1,2] take row 1 (3.5, 4.5, 5.5) at columns 0 and 2,
    // giving 3.5 and 5.5.
    val part = streams("{uri: \"context:/data/grid.nc/temp\", view: array, selection: {origin: [1, 0], shape: [1, 2], stride: [1, 2]}}")
    assertEquals(Vector("[3.5,5.5]"), part.flatMap(_.rows).map(_("values")))
    val unsigned = streams("{uri: \"context:/data/grid.nc/flag\", view: array}")
    assertTrue(unsigned.head.descriptor.contains("\"data_type\":\"uint8\""), unsigned.head.descriptor)
    assertEquals("[7,8,9]", unsigned.head.rows.head("values"))
    // char variables have no numeric encoding and so no view.
    assertTrue(run(config, readJob(work, "{uri: \"context:/data/grid.nc/label\"}")).message.contains("Item has no readable view"))

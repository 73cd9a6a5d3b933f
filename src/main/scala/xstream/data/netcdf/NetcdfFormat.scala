/*
 * Exposes NetCDF files as a browsable dataset of groups and numeric array variables. Opening
 * validates options, turns the source into a local file through a lease, opens it with netcdf-java
 * and walks every group recursively to map each variable by "/" plus its full name. The returned
 * access lists the non-root groups as folders and every variable as data. For a variable with a
 * numeric encoding, it streams a descriptor of dimensions and attributes, then reads the selection
 * section by section, re-encoding each as little-endian bytes. The open file and the lease are
 * shared by all views and released together on close, or at once if setup fails.
 */
package xstream.data.netcdf

import java.nio.*
import java.util.Locale
import xstream.data.*
import ucar.nc2.*
import ucar.ma2.Range
import scala.jdk.CollectionConverters.*

final class NetcdfFormat extends StructuredFileHandler:
  val id = "netcdf"
  val extensions = Set("nc", "nc4", "cdf")

  /**
   * Needs at least four bytes but compares only the first three with 'C', 'D' and 'F'.
   */
  override def signatureMatches(b: Array[Byte]): Boolean = b.length >= 4 && b(0) == 'C' && b(1) == 'D' && b(2) == 'F'

  override def validateOptions(o: FileOptions): Unit =
    // Column selection is rejected outright, and the only parameter accepted is chunk_bytes.
    require(o.columns.isEmpty && o.parameters.keySet.subsetOf(Set("chunk_bytes")), "invalid NetCDF options")
    o.parameters.get("chunk_bytes").foreach: v =>
      // chunk_bytes must be a Number between 8 and DataViewSupports.MaxBlockBytes inclusive.
      require(v.isInstanceOf[Number] && v.asInstanceOf[Number].longValue >= 8 && v.asInstanceOf[Number].longValue <= DataViewSupports.MaxBlockBytes, "invalid NetCDF chunk size")

  /**
   * Returns None for any type missing from the table, which leaves that variable without an array
   * view. For example, an unsigned short variable looks up "ushort" and yields uint16,
   * little-endian.
   */
  private def encoding(v: Variable) =
    val types = Map("byte"->"int8","ubyte"->"uint8","short"->"int16","ushort"->"uint16","int"->"int32","uint"->"uint32","long"->"int64","ulong"->"uint64","float"->"float32","double"->"float64","enum1"->"uint8","enum2"->"uint16","enum4"->"uint32")
    // Locale.ROOT keeps the lower-casing, and therefore the lookup, independent of the default
    // locale. This netcdf-java marks unsigned integers with the _Unsigned attribute, not the type.
    types.get((if v.isUnsigned then "u" else "") + v.getDataType.toString.toLowerCase(Locale.ROOT)).map(NumericEncoding(_, ByteOrder.LITTLE_ENDIAN))

  /**
   * Attributes with one value become a scalar JSON node and longer ones an array, with strings
   * kept as text and others converted from their numeric value.
   */
  private def attributes(attrs: Iterable[ucar.nc2.Attribute]) =
    attrs.map: a =>
      val n = Data.mapper.createArrayNode()
      for i <- 0 until a.getLength do if a.isString then n.add(a.getStringValue(i)) else n.add(Data.mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode](a.getNumericValue(i)))
      a.getShortName -> (if a.getLength == 1 then n.get(0) else n)
    .toMap

  def openStructure(source: ByteSource, options: FileOptions, context: DatasetContext, check: () => Unit): DatasetAccess =
    validateOptions(options)
    check()
    // The file must be reachable by path because netcdf-java opens it by name.
    val lease = ByteSource.materialize(source, check)
    val file =
      // A failed open closes the lease here, since the outer try, whose handler also closes the
      // file, has not started yet.
      try NetcdfFile.open(lease.path.toString)
      catch case t: Throwable =>
        lease.close()
        throw t
    try
      // Defaults to 65536 bytes per section when chunk_bytes is absent.
      val chunkBytes = options.parameters.get("chunk_bytes").map(_.asInstanceOf[Number].intValue).getOrElse(64 * 1024)
      def collect(g: Group, groups: scala.collection.mutable.ArrayBuffer[Group]): Unit =
        // Checking on every group lets a deep hierarchy be cancelled during the walk.
        check()
        groups += g
        for child <- g.getGroups.asScala do collect(child, groups)
      val groups = scala.collection.mutable.ArrayBuffer.empty[Group]
      collect(file.getRootGroup, groups)
      val variables = groups.flatMap(_.getVariables.asScala).map: v =>
        // Turns off netcdf-java's per-variable data caching, so section reads don't keep whole
        // arrays in memory.
        v.setCaching(false)
        "/" + v.getFullName -> v
      .toMap
      new StructuredDataAccess(source, context.byteChunk):
        // Non-root groups come first as folders, followed by the variables sorted by path. Only
        // variables with a known encoding advertise the "array" view.
        val entries =
          groups.filter(_ != file.getRootGroup).map(g => Item("/" + g.getFullName, "netcdf-group", None, "folder", None, None, None, Some(Seq.empty)))
            .toVector ++
            variables.toVector.sortBy(_._1).map: (path, v) =>
              Item(path, "netcdf-variable", None, "data", None, None, None, Some(if encoding(v).nonEmpty then Seq("array") else Seq.empty))
        def content[S](path: String, kind: DataViewType[S]): Option[DataView[S]] =
          variables.get(path).flatMap: v =>
            encoding(v).flatMap: e =>
              // Each section becomes netcdf ranges of origin, last index and stride. For example,
              // origin 2, shape 3 and stride 4 give Range(2, 10, 4), which reads indices 2, 6 and
              // 10. Three float64 values then fill a 24-byte buffer. A scalar variable has no
              // ranges and is read whole.
              DataViews.when(kind, ScientificViews.Arrays)(DataViews.blocks[ArrayChunk, ArraySelection]: (request, c, out) =>
                check(); c.check()
                // unnamed dimensions become "axisN"; a coordinate is a 1-D variable of the same name over that dimension
                def dims(v: Variable) = v.getDimensions.asScala.zipWithIndex.map: (d, i) =>
                  val name = Option(d.getShortName).filter(_.nonEmpty).getOrElse("axis" + i)
                  val coordinate = Option(v.getParentGroup.findVariableOrInParent(name)).filter(c => c.getRank == 1 && c.getDimension(0) == d)
                  xstream.data.Dimension(name, d.getLength, coordinate.map(c => "/" + c.getFullName), coordinate.flatMap(c => Option(c.findAttribute("units")).flatMap(a => Option(a.getStringValue))))
                .toVector
                val dimensions = dims(v)
                var attrs = attributes(v.getAttributes.asScala)
                val groupAttrs = Data.mapper.createObjectNode()
                var g = v.getParentGroup
                while g != null do
                  val a = Data.mapper.createObjectNode(); attributes(g.getAttributes.asScala).foreach((k,v) => a.set[com.fasterxml.jackson.databind.JsonNode](k, v)); groupAttrs.set[com.fasterxml.jackson.databind.JsonNode]("/" + g.getFullName, a); g = g.getParentGroup
                attrs ++= Map("group_attributes" -> groupAttrs, "coordinate_scope" -> Data.mapper.getNodeFactory.textNode("file"), "values" -> Data.mapper.getNodeFactory.textNode("raw"))
                val enums = v.getEnumTypedef
                if enums != null then attrs += "enum_values" -> Data.mapper.valueToTree[com.fasterxml.jackson.databind.JsonNode](enums.getMap)
                out.start(ArrayDescriptor(dimensions, e, attrs))
                ArrayBlocks.sections(ArrayBlocks.selected(request, dimensions), dimensions, e, chunkBytes): section =>
                  check(); c.check()
                  val ranges = section.origin.indices.map(i => new Range(Math.toIntExact(section.origin(i)), Math.toIntExact(section.origin(i) + (section.shape(i) - 1) * section.stride(i)), Math.toIntExact(section.stride(i)))).asJava
                  val array = if ranges.isEmpty then v.read() else v.read(ranges)
                  val buffer = ByteBuffer.allocate(Math.toIntExact(array.getSize * e.bytesPerValue)).order(e.byteOrder)
                  val i = array.getIndexIterator
                  while i.hasNext do
                    val n = i.getObjectNext.asInstanceOf[Number]
                    e.dataType match
                      case "int8" | "uint8" => buffer.put(n.byteValue)
                      case "int16" | "uint16" => buffer.putShort(n.shortValue)
                      case "int32" | "uint32" => buffer.putInt(n.intValue)
                      case "int64" | "uint64" => buffer.putLong(n.longValue)
                      case "float32" => buffer.putFloat(n.floatValue)
                      case "float64" => buffer.putDouble(n.doubleValue)
                  buffer.flip(); c.check(); out.accept(ArrayChunk(section, e, buffer))
              )
        override def close(): Unit =
          // The lease is closed even if closing the file throws.
          try file.close()
          finally lease.close()
    catch
      // Any failure while building the access releases both the file and the lease before
      // rethrowing.
      case t: Throwable =>
        try file.close()
        finally lease.close()
        throw t

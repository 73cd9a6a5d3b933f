/*
 * Splits a strided array selection into sub-sections whose element counts fit a byte bound and
 * passes them to a callback in row-major order, last dimension fastest. The callback sees each
 * block before the next one is computed. selected supplies a whole-array, unit-stride section when
 * a request carries none.
 */
package xstream.data

/** logical-order selected sections that fit a byte bound */
object ArrayBlocks {

  def sections(
    selection: ArraySection,
    dimensions: Vector[Dimension],
    encoding: NumericEncoding,
    maxBytes: Int
  )(emit: ArraySection => Unit): Unit = {
    selection.validate(dimensions)
    require(maxBytes >= encoding.bytesPerValue, "chunk bound too small")
    if (selection.shape.contains(0L)) {
      return // empty selections emit nothing
    }
    val rank = selection.shape.size
    if (rank == 0) {
      emit(selection); return // scalar
    }
    val tile = Array.fill(rank)(1L)
    var left = maxBytes / encoding.bytesPerValue
    var i = rank - 1
    // Fills tile sizes from the last dimension inward and keeps the remaining budget at least 1;
    // for shape (3,10), 4-byte values and maxBytes 100, left is 25, giving tiles (2,10), so the
    // blocks have shapes 2x10 then 1x10.
    while (i >= 0) { tile(i) = math.min(selection.shape(i), left); left = math.max(1, (left / tile(i)).toInt); i -= 1 }
    val at = Array.fill(rank)(0L)
    var done = false
    while (!done) {
      val shape = at.indices.map(i => math.min(tile(i), selection.shape(i) - at(i))).toVector
      // Offsets scale by the stride, and overflow throws instead of wrapping.
      val origin = at.indices.map(i => Math.addExact(selection.origin(i), Math.multiplyExact(at(i), selection.stride(i)))).toVector
      emit(ArraySection(origin, shape, selection.stride))
      i = rank - 1; var carry = true
      // Advances like an odometer, and a carry out of dimension 0 ends the walk.
      while (i >= 0 && carry) {
        at(i) += tile(i)
        if (at(i) >= selection.shape(i)) { at(i) = 0L; i -= 1 } else carry = false
      }
      done = carry
    }
  }

  def selected(request: ArraySelection, dimensions: Vector[Dimension]): ArraySection =
    request.section.getOrElse(ArraySection(Vector.fill(dimensions.size)(0L), dimensions.map(_.length), Vector.fill(dimensions.size)(1L)))
}

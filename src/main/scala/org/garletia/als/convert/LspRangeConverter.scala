/*
 * Copies a 0-based position range field by field into the protocol's Range, with columns becoming
 * characters.
 */
package org.garletia.als.convert

import org.garletia.als.common.dtoTypes.PositionRange
import org.garletia.lsp.feature.common.{Position, Range}

object LspRangeConverter {
  def toLspRange(range: PositionRange): Range =
    Range(Position(range.start.line, range.start.column), Position(range.end.line, range.end.column))
}

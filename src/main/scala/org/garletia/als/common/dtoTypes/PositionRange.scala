/*
 * Turns parser positions and YAML input ranges into 0-based line positions, with columns passed
 * through unchanged.
 */
package org.garletia.als.common.dtoTypes

import org.garletia.common.client.lexical.{Position => LexicalPosition}
import org.yaml.model.InputRange

/** Lines and columns count from 0. */
case class Position(line: Int, column: Int)

object Position {
  def apply(p: LexicalPosition): Position = Position(p.line - 1, p.column)
}

case class PositionRange(start: Position, end: Position)

object PositionRange {
  def apply(r: InputRange): PositionRange =
    PositionRange(Position(LexicalPosition(r.lineFrom, r.columnFrom)), Position(LexicalPosition(r.lineTo, r.columnTo)))
}

package org.garletia.als.common.edits

import org.garletia.als.common.dtoTypes.{Position, PositionRange}
import org.garletia.als.convert.LspRangeConverter
import org.garletia.common.client.lexical.{Position => LexicalPosition}
import org.garletia.lsp.edit.TextEdit
import org.garletia.lsp.feature.common.Range
import org.yaml.model.{YMap, YMapEntry, YScalar}
import org.yaml.render.YamlRender

object YamlEditBuilder {

  /** The column of the map's keys. */
  def getMapIndentation(yMap: YMap): Int =
    yMap.entries.headOption.map(_.key.range.columnFrom).getOrElse(yMap.range.columnFrom)

  def findEntry(yMap: YMap, key: String): Option[YMapEntry] = yMap.entries.find(_.key.asScalar.exists(_.text == key))

  /** Removes the entry's whole lines. */
  def removeEntry(entry: YMapEntry, parent: Option[YMap]): TextEdit =
    TextEdit(lines(entry.key.range.lineFrom, entry.value.range.lineTo + 1), "")

  /**
    * Replaces the entry's scalar value, keeping its type: a value that was a string stays a string
    * (quoted where it would read as another type, always quoted in JSON).
    */
  def updateScalarValue(entry: YMapEntry, newValue: String, isJson: Boolean): TextEdit = {
    val wasString = entry.value.asScalar.forall(_.value.isInstanceOf[String])
    val text =
      if (wasString && isJson) ujson.write(ujson.Str(newValue))
      else if (wasString) YamlRender.scalarText(YScalar(newValue, newValue))
      else newValue
    TextEdit(LspRangeConverter.toLspRange(PositionRange(entry.value.range)), text)
  }

  /** The start of the line after the map. */
  def getInsertPosition(yMap: YMap): Range = lines(yMap.range.lineTo + 1, yMap.range.lineTo + 1)

  private def lines(from: Int, to: Int): Range =
    LspRangeConverter.toLspRange(PositionRange(Position(LexicalPosition(from, 0)), Position(LexicalPosition(to, 0))))
}

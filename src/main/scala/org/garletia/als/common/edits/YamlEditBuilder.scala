package org.garletia.als.common.edits

import org.garletia.als.common.dtoTypes.{Position, PositionRange}
import org.garletia.als.convert.LspRangeConverter
import org.garletia.common.client.lexical.{Position => LexicalPosition}
import org.garletia.lsp.edit.TextEdit
import org.garletia.lsp.feature.common.Range
import org.yaml.model.{InputRange, YMap, YMapEntry, YScalar}
import org.yaml.render.YamlRender

object YamlEditBuilder {

  /** The column of the map's keys. */
  def getMapIndentation(yMap: YMap): Int =
    yMap.entries.headOption.map(_.key.range.columnFrom).getOrElse(yMap.range.columnFrom)

  def findEntry(yMap: YMap, key: String): Option[YMapEntry] = yMap.entries.find(_.key.asScalar.exists(_.text == key))

  /**
    * Removes the entry's whole lines. In a flow map (every JSON object) only the entry and one comma
    * beside it go: the comma after it, or the one before it where every entry after it is also
    * `removed`.
    */
  def removeEntry(entry: YMapEntry, parent: Option[YMap], removed: Set[YMapEntry]): TextEdit =
    parent.filter(p => p.entries.lastOption.exists(l => end(l.value.range) != end(p.range))) match {
      case Some(p) =>
        val es = p.entries
        val i  = es.indexOf(entry)
        val range =
          if (es.drop(i + 1).exists(e => !removed(e))) PositionRange(start(entry.key.range), start(es(i + 1).key.range))
          else PositionRange(if (i == 0) start(entry.key.range) else end(es(i - 1).value.range), end(entry.value.range))
        TextEdit(LspRangeConverter.toLspRange(range), "")
      case None => TextEdit(lines(entry.key.range.lineFrom, entry.value.range.lineTo + 1), "")
    }

  private def start(r: InputRange): Position = PositionRange(r).start
  private def end(r: InputRange): Position   = PositionRange(r).end

  /**
    * Replaces the entry's scalar value, keeping its type: a value that was a string stays a string
    * (quoted where it would read as another type, always quoted in JSON), and so does a new value
    * that reads as no number, boolean or null.
    */
  def updateScalarValue(entry: YMapEntry, newValue: String, isJson: Boolean): TextEdit = {
    val asString = entry.value.asScalar.forall(_.value.isInstanceOf[String]) ||
      scala.util.Try(ujson.read(newValue)).toOption.forall(_.strOpt.isDefined)
    val text =
      if (asString && isJson) ujson.write(ujson.Str(newValue))
      else if (asString) YamlRender.scalarText(YScalar(newValue, newValue))
      else newValue
    TextEdit(LspRangeConverter.toLspRange(PositionRange(entry.value.range)), text)
  }

  /** The start of the line after the map. */
  def getInsertPosition(yMap: YMap): Range = lines(yMap.range.lineTo + 1, yMap.range.lineTo + 1)

  private def lines(from: Int, to: Int): Range =
    LspRangeConverter.toLspRange(PositionRange(Position(LexicalPosition(from, 0)), Position(LexicalPosition(to, 0))))
}

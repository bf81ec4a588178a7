package org.garletia.als.suggestions

/** What a suggestion's value is: a plain scalar, or an object whose children go on the lines below its key. */
sealed trait ScalarRange
case object StringScalarRange extends ScalarRange
case object ObjectRange       extends ScalarRange

case class SuggestionStructure(rangeKind: ScalarRange, isKey: Boolean = false, isAbsolute: Boolean = false)

/** A suggestion: a value, or a key with its children; insertText is the YAML it inserts. */
case class RawSuggestion(value: String,
                         structure: SuggestionStructure,
                         displayText: Option[String] = None,
                         category: String = "unknown",
                         children: Seq[RawSuggestion] = Nil) {

  def label: String = displayText.getOrElse(value)

  /** A key without a name (a pattern property's template) inserts its children only. */
  def insertText: String =
    if (!structure.isKey) value
    else if (structure.rangeKind == ObjectRange) {
      val block = children.map(_.insertText).mkString("\n")
      if (value.isEmpty) block else s"$value:\n" + block.split("\n").map("  " + _).mkString("\n")
    } else s"$value: " + children.map(_.insertText).mkString
}

object RawSuggestion {
  def forKey(key: String, category: String, isAbsolute: Boolean, displayText: Option[String],
             children: Seq[RawSuggestion], range: ScalarRange): RawSuggestion =
    RawSuggestion(key, SuggestionStructure(range, isKey = true, isAbsolute), displayText, category, children)

  def forObject(key: String, category: String, isAbsolute: Boolean, displayText: Option[String],
                children: Seq[RawSuggestion]): RawSuggestion =
    forKey(key, category, isAbsolute, displayText, children, ObjectRange)
}

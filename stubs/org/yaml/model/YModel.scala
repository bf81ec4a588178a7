// Stand-in for the YAML model library (org.yaml.model): nodes that keep their source ranges.
// Lines count from 1 and columns from 0.
package org.yaml.model

case class InputRange(lineFrom: Int, columnFrom: Int, lineTo: Int, columnTo: Int) {
  def contains(line: Int, column: Int): Boolean =
    (line > lineFrom || (line == lineFrom && column >= columnFrom)) &&
      (line < lineTo || (line == lineTo && column <= columnTo))
}

object InputRange {
  val Zero: InputRange = InputRange(0, 0, 0, 0)
}

trait YPart {
  def range: InputRange
  def sourceName: String
}

sealed trait YValue extends YPart

case class YScalar(value: Any, text: String, range: InputRange = InputRange.Zero, sourceName: String = "")
    extends YValue

case class YMap(entries: IndexedSeq[YMapEntry], sourceName: String, range: InputRange = InputRange.Zero)
    extends YValue

case class YSequence(nodes: IndexedSeq[YNode], range: InputRange = InputRange.Zero, sourceName: String = "")
    extends YValue

case class YMapEntry(key: YNode, value: YNode) extends YPart {
  def range: InputRange  = InputRange(key.range.lineFrom, key.range.columnFrom, value.range.lineTo, value.range.columnTo)
  def sourceName: String = key.sourceName
}

/** tag is the explicit tag (such as !include); an alias node carries the anchor name it refers to. */
case class YNode(value: YValue,
                 tag: Option[String] = None,
                 anchor: Option[String] = None,
                 alias: Option[String] = None,
                 range: InputRange = InputRange.Zero,
                 sourceName: String = "")
    extends YPart {
  def asScalar: Option[YScalar] = value match {
    case s: YScalar => Some(s)
    case _          => None
  }
  def as[T](implicit read: org.yaml.convert.YRead[T], handler: IllegalTypeHandler): T =
    read.read(this).getOrElse(handler.handle(this))
}

object YNode {
  def apply(value: YValue): YNode          = new YNode(value)
  def fromString(s: String): YNode         = YNode(YScalar(s, s))
  val Null: YNode                          = YNode(YScalar(null, ""))
}

case class YDocument(node: YNode)

trait IllegalTypeHandler {
  def handle[T](node: YNode): T
}

object IllegalTypeHandler {
  val illegalValueHandler: IllegalTypeHandler = new IllegalTypeHandler {
    def handle[T](node: YNode): T =
      throw new IllegalArgumentException(s"Unexpected YAML value at ${node.range}: ${node.value}")
  }
}

trait ParseErrorHandler {
  def handle(message: String, range: InputRange): Unit
}

object ParseErrorHandler {
  val parseErrorHandler: ParseErrorHandler = new ParseErrorHandler {
    def handle(message: String, range: InputRange): Unit = throw new IllegalArgumentException(s"$message at $range")
  }
}

// Stand-in for the YAML library's parser (org.yaml.parser): SnakeYAML's event stream turned into
// the org.yaml model, keeping ranges, tags, anchors and aliases.
package org.yaml.parser

import org.yaml.model._
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.events._
import org.yaml.snakeyaml.nodes.{NodeId, Tag}
import org.yaml.snakeyaml.parser.ParserImpl
import org.yaml.snakeyaml.reader.StreamReader
import org.yaml.snakeyaml.resolver.Resolver
import org.yaml.snakeyaml.error.{Mark, MarkedYAMLException}

import scala.collection.mutable

class YamlParser(text: String, sourceName: String, handler: ParseErrorHandler) {
  private val lines    = text.split("\n", -1)
  private val resolver = new Resolver()

  private class Frame(val start: Event, val anchor: Option[String], val tag: Option[String]) {
    val nodes: mutable.ArrayBuffer[YNode] = mutable.ArrayBuffer.empty
  }

  private def pos(m: Mark): (Int, Int) = (m.getLine + 1, m.getColumn)

  private def rangeOf(start: Mark, end: Mark): InputRange = {
    val (l1, c1) = pos(start)
    val (l2, c2) = pos(end)
    // A block scalar ends at column 0 of the line after it; the range stops on its last line.
    if (c2 == 0 && l2 > l1) InputRange(l1, c1, l2 - 1, lines.lift(l2 - 2).map(_.length).getOrElse(0))
    else InputRange(l1, c1, l2, c2)
  }

  private def tagOf(t: String): Option[String] = Option(t).filter(_ != "!")

  private def scalarValue(e: ScalarEvent): Any =
    if (!e.getImplicit.canOmitTagInPlainScalar || e.getTag != null) e.getValue
    else
      resolver.resolve(NodeId.scalar, e.getValue, true) match {
        case Tag.NULL  => null
        case Tag.BOOL  => e.getValue.toLowerCase.matches("true|yes|on")
        case Tag.INT   => scala.util.Try(BigInt(e.getValue.replace("_", "")).toLong).getOrElse(e.getValue)
        case Tag.FLOAT => scala.util.Try(e.getValue.replace("_", "").toDouble).getOrElse(e.getValue)
        case _         => e.getValue
      }

  def documents(): IndexedSeq[YDocument] = {
    val docs    = mutable.ArrayBuffer.empty[YDocument]
    val stack   = mutable.Stack.empty[Frame]
    val anchors = mutable.Map.empty[String, YNode]
    var root: Option[YNode] = None

    def add(n: YNode): Unit = {
      n.anchor.foreach(anchors(_) = n)
      if (stack.isEmpty) root = Some(n) else stack.top.nodes += n
    }

    def close(end: Event, flow: Boolean): Unit = {
      val f = stack.pop()
      val startMark = f.start.getStartMark
      val range =
        if (flow || f.nodes.isEmpty) rangeOf(startMark, end.getEndMark)
        else {
          val last = f.nodes.last.range
          val (l, c) = pos(startMark)
          InputRange(l, c, last.lineTo, last.columnTo)
        }
      val value: YValue = f.start match {
        case _: MappingStartEvent =>
          YMap(f.nodes.grouped(2).collect { case Seq(k, v) => YMapEntry(k, v) }.toIndexedSeq, sourceName, range)
        case _ => YSequence(f.nodes.toIndexedSeq, range, sourceName)
      }
      add(YNode(value, f.tag, f.anchor, None, range, sourceName))
    }

    try {
      val parser = new ParserImpl(new StreamReader(text), new LoaderOptions())
      while (parser.peekEvent() != null && !parser.checkEvent(Event.ID.StreamEnd)) {
        parser.getEvent match {
          case e: ScalarEvent =>
            val range = rangeOf(e.getStartMark, e.getEndMark)
            add(YNode(YScalar(scalarValue(e), e.getValue, range, sourceName),
                      tagOf(e.getTag), Option(e.getAnchor), None, range, sourceName))
          case e: AliasEvent =>
            val range  = rangeOf(e.getStartMark, e.getEndMark)
            val target = anchors.getOrElse(e.getAnchor, YNode.Null)
            add(target.copy(anchor = None, alias = Some(e.getAnchor), range = range, sourceName = sourceName))
          case e: MappingStartEvent  => stack.push(new Frame(e, Option(e.getAnchor), tagOf(e.getTag)))
          case e: SequenceStartEvent => stack.push(new Frame(e, Option(e.getAnchor), tagOf(e.getTag)))
          case e: MappingEndEvent    => close(e, stack.top.start.asInstanceOf[MappingStartEvent].isFlow)
          case e: SequenceEndEvent   => close(e, stack.top.start.asInstanceOf[SequenceStartEvent].isFlow)
          case _: DocumentEndEvent =>
            docs += YDocument(root.getOrElse(YNode.Null))
            root = None
          case _ =>
        }
      }
    } catch {
      case e: MarkedYAMLException =>
        val m = Option(e.getProblemMark).map(pos).getOrElse((1, 0))
        handler.handle(e.getMessage, InputRange(m._1, m._2, m._1, m._2))
    }
    docs.toIndexedSeq
  }
}

object YamlParser {
  def apply(text: String, sourceName: String = "")(implicit handler: ParseErrorHandler): YamlParser =
    new YamlParser(text, sourceName, handler)
}

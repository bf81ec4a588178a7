package org.garletia.als.suggestions.aml

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import amf.shapes.client.scala.model.domain.jsonldinstance.{JsonLDArray, JsonLDElement, JsonLDObject, JsonLDScalar}
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import org.garletia.als.common.dtoTypes.Position
import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils

/** Where the cursor stands: where a key goes, or at a value; isInArray when at an item of a list. */
case class AstPartBranch(isKeyLike: Boolean, isInArray: Boolean)

/**
  * A completion at a position of a unit: the object the cursor is in (amfObject) and the shapes
  * that define the cursor's place. At a key position those are the object's shapes; at a value,
  * the value's shape and, for an item of a list, the list's shape.
  */
case class AmlCompletionRequest(unit: BaseUnit,
                                position: Position,
                                resolver: AmfObject => Option[Shape],
                                astPartBranch: AstPartBranch,
                                amfObject: AmfObject,
                                guessedShapes: Seq[Shape])

object AmlCompletionRequest {

  def apply(unit: BaseUnit, position: Position, resolver: AmfObject => Option[Shape]): Option[AmlCompletionRequest] = {
    val line   = position.line + 1 // YAML ranges count lines from 1
    val column = position.column
    val before = unit.raw.split("\n", -1).lift(position.line).getOrElse("").take(column).trim

    def request(keyLike: Boolean, inArray: Boolean, obj: AmfObject, shapes: Seq[Shape]) =
      AmlCompletionRequest(unit, position, resolver, AstPartBranch(keyLike, inArray), obj, shapes)

    def shapes(e: JsonLDElement*) = e.flatMap(resolver(_))

    def holdsObjects(a: JsonLDArray) =
      shapes(a).exists { case as: ArrayShape => JsonSchemaUtils.expandAllVariants(as.items).exists(_.isInstanceOf[NodeShape]); case _ => false }

    def inObject(o: JsonLDObject, end: Int): AmlCompletionRequest = {
      val ends = o.properties.drop(1).map(_.entry.key.range.lineFrom - 1) :+ end
      o.properties.zip(ends).find {
        case (p, last) => p.entry.key.range.lineFrom <= line && line <= last && column > p.entry.key.range.columnFrom
      } match {
        case Some((p, _)) if p.entry.key.range.lineFrom == line =>
          if (column > p.entry.key.range.columnTo) request(keyLike = false, inArray = false, o, shapes(p.value))
          else request(keyLike = true, inArray = false, o, shapes(o))
        case Some((p, last)) => inValue(p.value, last)
        case None            => request(keyLike = true, inArray = false, o, shapes(o))
      }
    }

    def inValue(e: JsonLDElement, end: Int): AmlCompletionRequest = e match {
      case o: JsonLDObject => inObject(o, end)
      case a: JsonLDArray =>
        a.elements.filter(_.annotations.yPart.exists(_.range.lineFrom <= line)).lastOption match {
          case Some(item: JsonLDObject) if item.annotations.yPart.exists(_.range.lineFrom < line) || before != "-" =>
            inObject(item, end)
          // A new item ("- ") of a list of objects is where a key goes.
          case Some(item) if item.annotations.yPart.exists(_.range.lineFrom == line) =>
            if (before == "-" && holdsObjects(a)) request(keyLike = true, inArray = true, a, shapes(a))
            else request(keyLike = false, inArray = true, a, shapes(item, a))
          case _ => request(keyLike = before != "-", inArray = true, a, shapes(a))
        }
      case s: JsonLDScalar => request(keyLike = true, inArray = false, s, shapes(s))
    }

    unit match {
      case d: JsonLDInstanceDocument => d.encodes.headOption.map(inValue(_, Int.MaxValue))
      case _                         => None
    }
  }
}

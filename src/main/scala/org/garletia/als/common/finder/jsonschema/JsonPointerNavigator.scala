package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import amf.shapes.client.scala.model.domain.ArrayShape
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDObject

object JsonPointerNavigator {

  /** The segments of a JSON pointer, with ~1 and ~0 unescaped; "/" has none. */
  def parseJsonPointer(path: String): Seq[String] =
    path.split("/").toSeq.filter(_.nonEmpty).map(_.replace("~1", "/").replace("~0", "~"))

  /** The object at the path; only objects are walked, so a path through an array or to a scalar gives None. */
  def resolveNodeByPath(unit: BaseUnit, path: String): Option[AmfObject] = {
    val root = unit match {
      case d: JsonLDInstanceDocument => d.encodes.headOption.collect { case o: JsonLDObject => o }
      case _                         => None
    }
    parseJsonPointer(path).foldLeft(root)((obj, key) => obj.flatMap(_.get(key)).collect { case o: JsonLDObject => o })
  }

  /** The schema's shape at the path: numeric segments step into array items. */
  def resolveShapeByPath(shape: Shape, path: String): Option[Shape] =
    parseJsonPointer(path).foldLeft(Option(shape)) { (current, key) =>
      current.flatMap { s =>
        val items = JsonSchemaUtils.expandAllVariants(s).collectFirst { case a: ArrayShape => a.items }
        if (key.forall(_.isDigit) && items.isDefined) items else JsonSchemaUtils.propertyRange(s, key)
      }
    }
}

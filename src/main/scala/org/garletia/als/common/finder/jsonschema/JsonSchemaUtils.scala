package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.shapes.client.scala.model.domain.NodeShape
import amf.shapes.client.scala.model.domain.jsonldinstance.{JsonLDElement, JsonLDObject}

import org.garletia.amfintegration.AmfImplicits.ShapeImp

import scala.util.Try

object JsonSchemaUtils {

  /** The shape that defines an element of an instance document. */
  def getShapeDefinition(obj: AmfObject): Option[Shape] = obj match {
    case e: JsonLDElement => e.definedBy
    case _                => None
  }

  /** The shape and, recursively, the branches of its allOf, anyOf and oneOf. */
  def expandAllVariants(shape: Shape): Seq[Shape] = shape +: shape.mergedAndOrXone.flatMap(expandAllVariants)

  /** The shape of a key's value: a named property, else a matching pattern property, else additionalProperties. */
  def propertyRange(shape: Shape, key: String): Option[Shape] = {
    val nodes = expandAllVariants(shape).collect { case n: NodeShape => n }
    val props = nodes.flatMap(_.properties)
    props.find(p => p.patternName.isNullOrEmpty && p.name.option().contains(key))
      .orElse(props.find(p => p.patternName.option().exists(r => Try(r.r.findFirstIn(key).isDefined).getOrElse(false))))
      .map(_.range)
      .orElse(nodes.flatMap(_.additionalPropertiesSchema).headOption)
  }

  def extractSiblingKeys(obj: AmfObject): Seq[String] = obj match {
    case o: JsonLDObject => o.properties.map(_.key)
    case _               => Nil
  }

  def extractEnumValues(shape: Shape): Seq[String] = shape.values.map(v => String.valueOf(v))

  /** A property's semantic types are those of its range. */
  def extractSemanticTypeIris(shape: Shape): Seq[String] = shape match {
    case p: PropertyShape => p.range.semanticTypes
    case s                => s.semanticTypes
  }
}

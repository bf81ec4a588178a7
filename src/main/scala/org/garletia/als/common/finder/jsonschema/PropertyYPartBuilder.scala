package org.garletia.als.common.finder.jsonschema

import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor.{Properties, PropertyValue}
import org.yaml.model._

import scala.util.Try

/**
  * YAML nodes for property values: a scalar without value, a connection with an empty value, an
  * object or array whose members all give none, or a union without variants, gives none.
  */
case class PropertyYPartBuilder() {

  def buildPropertiesMap(properties: Properties): YMap =
    YMap(properties.toIndexedSeq.flatMap { case (k, v) => buildEntry(k, v) }, "")

  def buildEntry(key: String, value: PropertyValue): Option[YMapEntry] =
    buildNode(value).map(YMapEntry(YNode.fromString(key), _))

  def buildNode(value: PropertyValue): Option[YNode] = value match {
    case PropertyValue.Scalar(s) =>
      s.value.map { text =>
        val typed: Any = s.scalarType match {
          case "integer" => Try(text.toLong).getOrElse(text)
          case "number"  => Try(text.toDouble).getOrElse(text)
          case "boolean" => Try(text.toBoolean).getOrElse(text)
          case _         => text
        }
        YNode(YScalar(typed, text))
      }
    case PropertyValue.Object(o)     => Some(buildPropertiesMap(o.value)).filter(_.entries.nonEmpty).map(YNode(_))
    case PropertyValue.Array(a)      => Some(a.value.flatMap(buildNode)).filter(_.nonEmpty).map(n => YNode(YSequence(n.toIndexedSeq)))
    case PropertyValue.Connection(c) => Some(c.value).filter(_.nonEmpty).map(YNode.fromString)
    case PropertyValue.Union(u)      => u.variants.flatMap(buildNode).headOption
  }
}

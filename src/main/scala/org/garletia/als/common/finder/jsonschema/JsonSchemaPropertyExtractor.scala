/*
 * Builds a tree of property values from a JSON schema shape and, where given, a JSON-LD object.
 * Both entry points call properties, which lists the keys, and value classifies each key's shape,
 * calling back into properties for nested objects. A depth budget drops by one per level; it is
 * unbounded when maxDepth is absent. Once the budget reaches zero, objects list no members. value
 * checks in a fixed order: reference semantic types, then anyOf/oneOf, then the first typed allOf
 * branch, then the document value itself.
 */
package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.shapes.client.scala.model.domain.{AnyShape, ArrayShape, NodeShape, ScalarShape}
import amf.shapes.client.scala.model.domain.jsonldinstance.{JsonLDArray, JsonLDElement, JsonLDObject, JsonLDScalar}
import org.garletia.amfintegration.vocabularies.jsonschema.agentnetwork.AgentNetworkVocabulary

/**
  * The properties of a node as its schema describes them, with the document's values: scalars,
  * objects, arrays, unions (anyOf/oneOf) and connections (references, whose declarationType is the
  * kind they point to). Schema description and default travel as additionalProperties.
  */
object JsonSchemaPropertyExtractor {

  type Properties = Map[String, PropertyValue]

  sealed trait PropertyValue

  object PropertyValue {
    case class Scalar(value: ScalarPropertyValue)         extends PropertyValue
    case class Object(value: ObjectPropertyValue)         extends PropertyValue
    case class Array(value: ArrayPropertyValue)           extends PropertyValue
    case class Union(value: UnionPropertyValue)           extends PropertyValue
    case class Connection(value: ConnectionPropertyValue) extends PropertyValue
  }

  case class ScalarPropertyValue(scalarType: String, value: Option[String], additionalProperties: Option[Map[String, String]] = None)

  case class ObjectPropertyValue(properties: Properties, additionalProperties: Option[Map[String, String]] = None) {
    def value: Properties = properties
  }

  case class ArrayPropertyValue(itemKind: String, items: Seq[PropertyValue], additionalProperties: Option[Map[String, String]] = None) {
    def value: Seq[PropertyValue] = items
  }

  case class UnionPropertyValue(unionType: String, variants: Seq[PropertyValue], additionalProperties: Option[Map[String, String]] = None)

  case class ConnectionPropertyValue(declarationType: String, value: String, additionalProperties: Option[Map[String, String]] = None)

  /**
   * A shape carrying either of these semantic types is reported as a Connection before any union
   * or type check.
   */
  private val refTypes = Set(AgentNetworkVocabulary.REF, AgentNetworkVocabulary.REFERENCE)

  /**
   * An obj that is not a JsonLDObject counts as absent, so only the schema's declared keys appear,
   * each without a document value.
   */
  def extractProperties(shape: Shape, obj: AmfObject, maxDepth: Option[Int], context: Option[AdditionalPropertyContext]): Option[Properties] =
    properties(shape, Some(obj).collect { case o: JsonLDObject => o }, maxDepth.getOrElse(Int.MaxValue))

  def extractPropertiesFromSchemaOnly(shape: Shape, maxDepth: Option[Int], context: Option[AdditionalPropertyContext]): Option[Properties] =
    properties(shape, None, maxDepth.getOrElse(Int.MaxValue))

  /** Declared properties first, then the object's other keys, through pattern or additional properties where the schema has them. */
  private def properties(shape: Shape, obj: Option[JsonLDObject], depth: Int): Option[Properties] = {
    // With no node shape among the variants, such as a plain scalar or array schema, the result is
    // None rather than an empty map.
    val nodes = JsonSchemaUtils.expandAllVariants(shape).collect { case n: NodeShape => n }
    if (nodes.isEmpty) None
    else {
      // Pattern properties are left out, and distinct keeps a name declared in two allOf branches
      // only once.
      val named = nodes.flatMap(_.properties).filter(_.patternName.isNullOrEmpty).flatMap(_.name.option()).distinct
      // Undeclared document keys follow the declared ones, and a key both declared and present
      // appears once.
      val keys  = named ++ obj.toSeq.flatMap(_.properties.map(_.key)).filterNot(named.contains)
      // Each key resolves against the whole shape, so pattern and additional properties apply;
      // with no match, AnyShape sends it to the untyped cases. With maxDepth 1, the keys are
      // valued at depth 0, so their objects come back empty.
      Some(keys.map(k => k -> value(JsonSchemaUtils.propertyRange(shape, k).getOrElse(new AnyShape), obj.flatMap(_.get(k)), depth - 1)).toMap)
    }
  }

  private def kind(v: PropertyValue): String = v match {
    case _: PropertyValue.Scalar     => "scalar"
    case _: PropertyValue.Object     => "object"
    case _: PropertyValue.Array      => "array"
    case _: PropertyValue.Union      => "union"
    case _: PropertyValue.Connection => "connection"
  }

  /** The shape or the first of its allOf branches that has a type. */
  private def typed(shape: Shape): Shape =
    JsonSchemaUtils.expandAllVariants(shape).collectFirst { case s @ (_: NodeShape | _: ArrayShape | _: ScalarShape) => s }.getOrElse(shape)

  private def value(shape: Shape, element: Option[JsonLDElement], depth: Int): PropertyValue = {
    // Holds description and default when the schema has either, else None; default goes through
    // String.valueOf.
    val extra = Some(shape.description.map("description" -> _).toMap ++ shape.default.map("default" -> String.valueOf(_))).filter(_.nonEmpty)
    val held  = element.collect { case s: JsonLDScalar if s.value != null => s.value }
    val text  = held.map(String.valueOf)
    val variants = shape.xone ++ shape.or
    if (shape.semanticTypes.exists(refTypes.contains))
      // declarationType is the first semantic type under KIND_BASE, else empty; value is the held
      // scalar's text, else empty.
      PropertyValue.Connection(ConnectionPropertyValue(
        shape.semanticTypes.find(_.startsWith(AgentNetworkVocabulary.KIND_BASE)).getOrElse(""), text.getOrElse(""), extra))
    else if (variants.nonEmpty)
      // Every variant is valued against the same element at the same depth, with oneOf variants
      // listed first; any oneOf makes the label oneOf.
      PropertyValue.Union(UnionPropertyValue(if (shape.xone.nonEmpty) "oneOf" else "anyOf", variants.map(value(_, element, depth)), extra))
    else
      (typed(shape), element) match {
        // properties runs on the original shape rather than the typed branch, so all allOf
        // branches contribute keys.
        case (_: NodeShape, _) => PropertyValue.Object(ObjectPropertyValue(
          if (depth > 0) properties(shape, element.collect { case o: JsonLDObject => o }, depth).getOrElse(Map.empty) else Map.empty, extra))
        case (a: ArrayShape, _) =>
          // A document value that is not an array gives no items; each element is valued at depth
          // minus one.
          val items = element.collect { case arr: JsonLDArray => arr.elements.map(e => value(a.items, Some(e), depth - 1)) }.getOrElse(Nil)
          // itemKind comes from valuing the items shape with no element, so an untyped items shape
          // reports scalar.
          PropertyValue.Array(ArrayPropertyValue(kind(value(a.items, None, 0)), items, extra))
        case (s: ScalarShape, _) => PropertyValue.Scalar(ScalarPropertyValue(s.dataType, text, extra))
        // With no typed branch, the document value decides, and an object's keys are valued
        // against this same shape.
        case (_, Some(o: JsonLDObject)) => PropertyValue.Object(ObjectPropertyValue(
          if (depth > 0) o.properties.map(p => p.key -> value(shape, Some(p.value), depth - 1)).toMap else Map.empty, extra))
        case (_, Some(arr: JsonLDArray)) =>
          // Untyped arrays report itemKind scalar whatever their elements hold.
          PropertyValue.Array(ArrayPropertyValue("scalar", arr.elements.map(e => value(shape, Some(e), depth - 1)), extra))
        // An untyped scalar answers the type of the value it holds.
        case _ => PropertyValue.Scalar(ScalarPropertyValue(
          held.collect { case _: Long => "integer"; case _: Double => "number"; case _: Boolean => "boolean" }.getOrElse("string"), text, extra))
      }
  }
}

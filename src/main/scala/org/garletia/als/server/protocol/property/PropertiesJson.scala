/*
 * Converts properties to and from JSON, tagging each value with a kind field and giving each
 * PropertyValue case its own layout. Both directions recurse through nested objects, list items
 * and union variants. Reading is lenient: missing fields take defaults, and an unknown or absent
 * kind reads as a string scalar.
 */
package org.garletia.als.server.protocol.property

import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor._

/** Properties as JSON shaped like the marker files: each property carries its kind. */
object PropertiesJson {

  def write(properties: Properties): ujson.Value = ujson.Obj.from(properties.map { case (k, v) => k -> write(v) })

  def write(value: PropertyValue): ujson.Value = {
    val (obj, extra) = value match {
      // value is written only when present, so a scalar without one carries just kind and
      // scalarType.
      case PropertyValue.Scalar(s) =>
        (ujson.Obj.from(Seq("kind" -> ujson.Str("scalar"), "scalarType" -> ujson.Str(s.scalarType)) ++ s.value.map(v => "value" -> ujson.Str(v))),
         s.additionalProperties)
      case PropertyValue.Object(o) => (ujson.Obj("kind" -> "object", "properties" -> write(o.properties)), o.additionalProperties)
      case PropertyValue.Array(a) =>
        (ujson.Obj("kind" -> "array", "itemKind" -> a.itemKind, "items" -> ujson.Arr.from(a.items.map(write))), a.additionalProperties)
      case PropertyValue.Union(u) =>
        (ujson.Obj("kind" -> "union", "unionType" -> u.unionType, "variants" -> ujson.Arr.from(u.variants.map(write))), u.additionalProperties)
      case PropertyValue.Connection(c) =>
        (ujson.Obj("kind" -> "connection", "declarationType" -> c.declarationType, "value" -> c.value), c.additionalProperties)
    }
    // obj is changed in place, which is why the match returns the object and its extras
    // separately. The extras go under additionalProperties as strings.
    extra.foreach(m => obj("additionalProperties") = ujson.Obj.from(m.mapValues(ujson.Str)))
    obj
  }

  def read(json: ujson.Value): Properties = json.obj.map { case (k, v) => k -> readValue(v) }.toMap

  /** The defaults of the marker files: scalarType string, itemKind scalar, unionType anyOf. */
  def readValue(json: ujson.Value): PropertyValue = {
    val o                       = json.obj
    // A string field gives its text, and any other non-null value its rendered JSON, e.g. 3 gives
    // "3". Null or missing gives None.
    def str(key: String)        = o.get(key).flatMap(v => v.strOpt.orElse(Some(v.render()).filterNot(_ => v.isNull)))
    def list(key: String)       = o.get(key).flatMap(_.arrOpt).toSeq.flatten.map(readValue)
    // Non-string extras are rendered, so true becomes "true".
    val extra                   = o.get("additionalProperties").flatMap(_.objOpt).map(_.map { case (k, v) => k -> v.strOpt.getOrElse(v.render()) }.toMap)
    o.get("kind").flatMap(_.strOpt) match {
      case Some("object")     => PropertyValue.Object(ObjectPropertyValue(o.get("properties").map(read).getOrElse(Map.empty), extra))
      case Some("array")      => PropertyValue.Array(ArrayPropertyValue(str("itemKind").getOrElse("scalar"), list("items"), extra))
      case Some("union")      => PropertyValue.Union(UnionPropertyValue(str("unionType").getOrElse("anyOf"), list("variants"), extra))
      case Some("connection") =>
        PropertyValue.Connection(ConnectionPropertyValue(str("declarationType").getOrElse(""), str("value").getOrElse(""), extra))
      // Only kind scalar reads scalarType. Any other kind, or none, gives a string scalar, so
      // {"kind":"foo","value":"x"} reads as a string scalar with value x.
      case kind => PropertyValue.Scalar(ScalarPropertyValue(if (kind.contains("scalar")) str("scalarType").getOrElse("string") else "string", str("value"), extra))
    }
  }
}

// Stand-in for the model library's JSON-LD instance elements: each element keeps its YAML source
// and, under a schema, the shape that defines it.
package amf.shapes.client.scala.model.domain.jsonldinstance

import amf.core.client.scala.model.domain.{AmfObject, Shape}
import org.yaml.model.YMapEntry

trait JsonLDElement extends AmfObject {
  var definedBy: Option[Shape] = None
}

case class JsonLDProperty(key: String, entry: YMapEntry, value: JsonLDElement)

class JsonLDObject(val properties: Seq[JsonLDProperty]) extends JsonLDElement {
  def get(key: String): Option[JsonLDElement] = properties.find(_.key == key).map(_.value)
}

class JsonLDArray(val elements: Seq[JsonLDElement]) extends JsonLDElement

class JsonLDScalar(val value: Any) extends JsonLDElement

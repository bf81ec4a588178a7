// Stand-in for the model library's shapes (amf.shapes.client.scala.model.domain).
package amf.shapes.client.scala.model.domain

import amf.core.client.scala.model.domain.Shape
import amf.core.client.scala.model.domain.extensions.PropertyShape

class AnyShape extends Shape

class NodeShape extends AnyShape {
  var properties: Seq[PropertyShape]          = Nil
  var additionalPropertiesSchema: Option[Shape] = None
}

class ArrayShape extends AnyShape {
  var items: Shape = new AnyShape
}

/** dataType is the JSON schema type: string, integer, number, boolean or null. */
class ScalarShape(val dataType: String) extends AnyShape

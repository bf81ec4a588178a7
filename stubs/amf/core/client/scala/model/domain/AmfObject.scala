// Stand-in for the model library's domain core (amf.core.client.scala.model.domain): objects with
// annotations that hold their YAML source, and the base of all schema shapes.
package amf.core.client.scala.model.domain

import org.yaml.model.YPart

class Annotations {
  var yPart: Option[YPart] = None
}

trait AmfObject {
  val annotations: Annotations = new Annotations
}

case class StrField(value: Option[String]) {
  def option(): Option[String] = value
  def isNullOrEmpty: Boolean   = value.forall(_.isEmpty)
}

/** A JSON schema: its combinators (oneOf is xone, anyOf is or, allOf is and), enum and const values,
  * description, default, and the semantic type IRIs given by @type. */
abstract class Shape extends AmfObject {
  var name: StrField             = StrField(None)
  var or: Seq[Shape]             = Nil
  var xone: Seq[Shape]           = Nil
  var and: Seq[Shape]            = Nil
  var values: Seq[Any]           = Nil
  var semanticTypes: Seq[String] = Nil
  var description: Option[String] = None
  var default: Option[Any]       = None
}

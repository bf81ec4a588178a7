// Stand-in for the model library's property shape: a named (or pattern) property and its range.
package amf.core.client.scala.model.domain.extensions

import amf.core.client.scala.model.domain.{Shape, StrField}

class PropertyShape(propertyName: String, val range: Shape, val minCount: Int, val patternName: StrField)
    extends Shape {
  name = StrField(Some(propertyName))
}

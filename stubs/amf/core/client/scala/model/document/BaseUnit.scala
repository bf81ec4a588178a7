// Stand-in for the model library's parsed document unit: its location, raw text and the units it
// includes. annotations.yPart holds the root YAML node.
package amf.core.client.scala.model.document

import amf.core.client.scala.model.domain.AmfObject

abstract class BaseUnit extends AmfObject {
  def location: String
  def references: Seq[BaseUnit]
  def raw: String
}

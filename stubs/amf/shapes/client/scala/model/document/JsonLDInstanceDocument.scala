// Stand-in for the model library's JSON-LD instance document; schema is the shape that $schema names.
package amf.shapes.client.scala.model.document

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.Shape
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDElement

class JsonLDInstanceDocument(val location: String,
                             val encodes: Seq[JsonLDElement],
                             val references: Seq[BaseUnit],
                             val schema: Option[Shape],
                             val raw: String)
    extends BaseUnit

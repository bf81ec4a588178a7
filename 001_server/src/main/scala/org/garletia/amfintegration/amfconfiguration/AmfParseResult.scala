package org.garletia.amfintegration.amfconfiguration

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import amf.shapes.client.scala.model.domain.jsonldinstance.JsonLDElement

case class AmfResult(baseUnit: BaseUnit)

case class AmfParseContext(state: ALSConfigurationState)

/** The schema a document names; the resolver answers the shape that defines each of its elements. */
case class DocumentDefinition(schema: Option[Shape]) {
  val schemaDefinitionResolver: AmfObject => Option[Shape] = {
    case e: JsonLDElement => e.definedBy
    case _                => None
  }
}

case class AmfParseResult(result: AmfResult, documentDefinition: DocumentDefinition, context: AmfParseContext)

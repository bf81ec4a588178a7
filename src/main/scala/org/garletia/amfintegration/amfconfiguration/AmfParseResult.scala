package org.garletia.amfintegration.amfconfiguration

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils

case class AmfResult(baseUnit: BaseUnit)

case class AmfParseContext(state: ALSConfigurationState)

/** The schema a document names; the resolver answers the shape that defines each of its elements. */
case class DocumentDefinition(schema: Option[Shape]) {
  val schemaDefinitionResolver: AmfObject => Option[Shape] = JsonSchemaUtils.getShapeDefinition
}

case class AmfParseResult(result: AmfResult, documentDefinition: DocumentDefinition, context: AmfParseContext)

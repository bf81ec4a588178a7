package org.garletia.als.common.finder.jsonschema

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.AmfObject
import org.garletia.amfintegration.amfconfiguration.{ALSConfigurationState, DocumentDefinition}

/** Where an extraction runs: the object, its unit, the unit's definition and configuration. */
case class AdditionalPropertyContext(obj: AmfObject, unit: BaseUnit, definition: DocumentDefinition, state: ALSConfigurationState)

package org.garletia.amfintegration

import amf.core.client.scala.model.document.BaseUnit

object AmfImplicits {

  implicit class BaseUnitImp(unit: BaseUnit) {
    def isValidationProfile(): Boolean = unit.raw.startsWith("#%Validation Profile 1.0")
  }
}

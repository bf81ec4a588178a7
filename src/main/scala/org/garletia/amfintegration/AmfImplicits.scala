package org.garletia.amfintegration

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.Shape

object AmfImplicits {

  implicit class BaseUnitImp(unit: BaseUnit) {
    def isValidationProfile(): Boolean = unit.raw.startsWith("#%Validation Profile 1.0")

    /** Every unit that the unit includes, directly or through another include, once each. */
    def flatRefs: Seq[BaseUnit] =
      unit.references.flatMap(r => r +: r.flatRefs).groupBy(_.location).values.map(_.head).toList
  }

  implicit class ShapeImp(shape: Shape) {
    def mergedAndOrXone: Seq[Shape] = shape.and ++ shape.or ++ shape.xone
  }
}

package org.garletia.als.common

import amf.core.client.scala.model.document.BaseUnit

object YamlUtils {

  /** A document written as JSON: a .json file, or one whose text opens with a brace or bracket. */
  def isJson(unit: BaseUnit): Boolean =
    unit.location.endsWith(".json") || unit.raw.trim.headOption.exists(c => c == '{' || c == '[')
}

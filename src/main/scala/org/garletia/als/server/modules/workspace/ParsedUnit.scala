package org.garletia.als.server.modules.workspace

import amf.core.client.scala.model.document.BaseUnit
import org.garletia.amfintegration.amfconfiguration.{AmfParseContext, AmfParseResult, DocumentDefinition}

case class ParsedUnit(parsedResult: AmfParseResult, isCore: Boolean, definedBy: DocumentDefinition) {
  def toCompilableUnit(uri: String, mainFile: Option[String]): CompilableUnit =
    CompilableUnit(uri, parsedResult.result.baseUnit, mainFile, definedBy, parsedResult.context)
}

/** mainFile is the uri of the tree's main file when the unit belongs to a tree. */
case class CompilableUnit(uri: String,
                          unit: BaseUnit,
                          mainFile: Option[String],
                          documentDefinition: DocumentDefinition,
                          context: AmfParseContext)

/** The main file and every file it includes, by uri. */
trait MainFileTree {
  def mainFile: Option[String]
  def parsedUnits: Map[String, ParsedUnit]
}

case class ParsedMainFileTree(main: String, parsedUnits: Map[String, ParsedUnit]) extends MainFileTree {
  override def mainFile: Option[String] = Some(main)
}

object EmptyFileTree extends MainFileTree {
  override def mainFile: Option[String]             = None
  override def parsedUnits: Map[String, ParsedUnit] = Map.empty
}

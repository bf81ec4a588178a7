/*
 * Stores parse results in two places: the tree built from a main file and its references, and
 * units parsed in isolation. Lookups prefer the tree. buildTree replaces the whole tree and drops
 * the isolated units it now covers, while updateUnit and removeUnit keep the isolated map. As a
 * Cache it also tells whether a uri's current text still matches the text its unit was parsed
 * from. Both stores are read and written under the instance lock.
 */
package org.garletia.als.server.modules.workspace

import amf.core.client.scala.model.document.BaseUnit
import org.garletia.als.server.workspace.orchestrator.Cache
import org.garletia.amfintegration.amfconfiguration.{AmfParseResult, AmfResult}

import scala.collection.mutable
import scala.concurrent.Future

/** The current main-file tree and the units parsed in isolation. `currentText` gives a uri's text now. */
class WorkspaceParserRepository(currentText: String => Option[String]) extends Cache[ParsedUnit] {
  /**
   * Starts empty, so inTree is false and mainFileOf is None until buildTree runs.
   */
  private var tree: MainFileTree                        = EmptyFileTree
  private val isolated: mutable.Map[String, ParsedUnit] = mutable.Map.empty

  def inTree(uri: String): Boolean = synchronized(tree.parsedUnits.contains(uri))

  def cleanTree(): Unit = synchronized(tree = EmptyFileTree)

  /** Every file of the tree shares the main file's definition and context. */
  def buildTree(main: AmfParseResult, refs: Seq[BaseUnit]): Future[MainFileTree] = synchronized {
    val mainUri = main.result.baseUnit.location
    // Each reference gets a copy of the main result with only its unit swapped. The main entry
    // comes last, so if a reference has the main uri, toMap keeps the main unit.
    val units = refs.map(r => r.location -> ParsedUnit(main.copy(result = AmfResult(r)), isCore = false, main.documentDefinition)) :+
      (mainUri -> ParsedUnit(main, isCore = true, main.documentDefinition))
    tree = ParsedMainFileTree(mainUri, units.toMap)
    // A uri now in the tree stops being isolated, so getUnit cannot return a stale isolated unit
    // for it.
    isolated --= tree.parsedUnits.keys
    Future.successful(tree)
  }

  def getIsolatedUris: Seq[String] = synchronized(isolated.keys.toList)

  def getUnit(uri: String): Option[ParsedUnit] = synchronized(tree.parsedUnits.get(uri).orElse(isolated.get(uri)))

  /**
   * inTree takes the same lock again, which JVM monitors allow because they are re-entrant.
   */
  def mainFileOf(uri: String): Option[String] = synchronized(if (inTree(uri)) tree.mainFile else None)

  def updateUnit(uri: String, unit: ParsedUnit): Unit = synchronized(isolated.put(uri, unit))

  def removeUnit(uri: String): Unit = synchronized(isolated.remove(uri))

  override def cachedUnit(uri: String): Option[ParsedUnit] = getUnit(uri)

  override def isInTree(uri: String): Boolean = inTree(uri)

  /** A uri whose text differs from the text its unit was parsed from. */
  override def isChanged(uri: String): Boolean =
    // forall makes an unknown uri count as changed. A uri with no current text also counts as
    // changed, because contains on None is false.
    getUnit(uri).forall(u => !currentText(uri).contains(u.parsedResult.result.baseUnit.raw))

  override def allKnownUris: Iterable[String] = synchronized(tree.parsedUnits.keys.toList ++ isolated.keys)
}

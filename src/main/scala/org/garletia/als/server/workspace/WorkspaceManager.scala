/*
 * Builds and owns a folder's parse pipeline. Editor texts feed the parser and the repository,
 * events are staged and dispatched by one orchestrator, and the publisher writes isolated results
 * back into the repository. Editor calls record or drop the text before staging the event, so the
 * parse that follows reads the new text. Unit requests wait on the orchestrator and attach the
 * uri's main file. Shutdown disables relationships first, then the orchestrator.
 */
package org.garletia.als.server.workspace

import amf.core.client.scala.AMFGraphConfiguration
import org.garletia.als.logger.Logger
import org.garletia.als.server.modules.ast.{CHANGE_CONFIG, CHANGE_FILE, CLOSE_FILE}
import org.garletia.als.server.modules.workspace._
import org.garletia.als.server.modules.workspace.relationships.{
  OffRelationshipManager,
  RelationshipManager,
  RelationshipManagerImpl
}
import org.garletia.als.server.workspace.orchestrator.{ParseOrchestrator, Publisher, WcmDispatchPolicy}

import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}

/**
  * The workspace folder's parse pipeline: editor texts, staging area, workflow, repository and one
  * orchestrator. Without a folder there is no tree to relate, so relationships stay off.
  */
class WorkspaceManager(folderUri: String)(implicit ec: ExecutionContext) extends UnitAccessor[CompilableUnit] {

  /**
   * A concurrent map, since editor events and parses may touch it from different threads; the
   * parser and the repository read texts through textOf.
   */
  private val editorTexts: TrieMap[String, String] = TrieMap.empty

  private val textOf: String => Option[String] = editorTexts.get

  private val configurationAdapter = new ProjectConfigurationAdapter(folderUri)

  private val repository =
    new WorkspaceParserRepository(AMFGraphConfiguration.predefined().withResourceLoader(textOf).load)

  private val parser      = new AmfParseService(textOf, folderUri)
  private val stagingArea = new ParserStagingArea

  private val publisher = new Publisher[ParsedUnit, WcmTreeResult] {
    override def onTreePublished(tree: WcmTreeResult, snapshot: Snapshot): Unit =
      Logger.debug(s"Tree published: ${tree.tree.parsedUnits.keys.mkString(", ")}", "WorkspaceManager", "publisher")
    override def onIsolatedPublished(uri: String, unit: ParsedUnit): Unit = repository.updateUnit(uri, unit)
    override def onRemoveFile(uri: String): Unit                          = repository.removeUnit(uri)
  }

  /**
   * Lazy because the workflow's callback refers to orchestrator itself. That callback stages a uri
   * again as a file change.
   */
  private lazy val orchestrator: ParseOrchestrator[ParsedUnit, WcmTreeResult] = new ParseOrchestrator(
    stagingArea,
    new WcmWorkflow(folderUri,
                    parser,
                    repository,
                    configurationAdapter,
                    stagingArea,
                    () => Seq(parser),
                    uri => orchestrator.stage(uri, CHANGE_FILE)),
    repository,
    publisher,
    new WcmDispatchPolicy(repository.inTree)
  )

  val relationships: RelationshipManager =
    (if (folderUri.isEmpty) OffRelationshipManager else new RelationshipManagerImpl()).withUnitAccessor(this)

  // Runs during construction after relationships is assigned, and forces the lazy orchestrator.
  orchestrator.init()

  def changeFile(uri: String, text: String): Future[Unit] = {
    // Storing the text before staging lets the parse triggered by the event read it.
    editorTexts.put(uri, text)
    orchestrator.stage(uri, CHANGE_FILE)
  }

  def closeFile(uri: String): Future[Unit] = {
    editorTexts.remove(uri)
    orchestrator.stage(uri, CLOSE_FILE)
  }

  def changeConfiguration(mainFile: Option[String], profiles: Seq[String]): Future[Unit] = {
    configurationAdapter.update(mainFile, profiles)
    // A configuration change is staged under the folder uri, and the dispatch policy treats any
    // such event as a tree re-parse.
    orchestrator.stage(folderUri, CHANGE_CONFIG)
  }

  def getLastUnit(uri: String, uuid: String): Future[CompilableUnit] =
    // mainFileOf is read once the awaited unit completes, and gives None for a uri parsed in
    // isolation.
    orchestrator.awaitUnit(uri).map(_.toCompilableUnit(uri, repository.mainFileOf(uri)))

  override def getUnit(uri: String, uuid: String): Future[CompilableUnit] = getLastUnit(uri, uuid)

  def shutdown(): Future[Unit] = relationships.disable().flatMap(_ => orchestrator.disable())
}

/*
 * Wires a workspace to its request modules and routes editor notifications and feature requests to
 * them. initialize must run before the other calls. It builds the workspace for the root folder,
 * creates the modules, applies an empty configuration to each, and completes once every module has
 * initialized. Document events go to the workspace's parse pipeline, links and definitions read
 * its relationship results, and completion awaits the latest unit before asking the suggestion
 * plugins.
 */
package org.garletia.als.server.protocol

import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.server.RequestModule
import org.garletia.als.server.modules.property.PropertyManager
import org.garletia.als.server.workspace.WorkspaceManager
import org.garletia.lsp.feature.common.{Location, Position}
import org.garletia.lsp.feature.link.DocumentLink
import org.garletia.lsp.feature.{RequestType, TelemeteredRequestHandler}
import org.garletia.als.convert.LspRangeConverter
import org.garletia.als.common.dtoTypes.{PositionRange, Position => DtoPosition}
import org.garletia.als.suggestions.{RawSuggestion, Suggestions}
import org.yaml.model.YPart

import scala.concurrent.{ExecutionContext, Future}

/**
  * Joins the workspace and the request modules. `initialize` creates them for the workspace folder;
  * Main and the tests build the server through the same code.
  */
class LanguageServer(implicit ec: ExecutionContext) {

  /**
   * Null until initialize runs; volatile so request threads see the workspace that initialize set.
   */
  @volatile private var ws: WorkspaceManager               = _
  @volatile private var modules: Seq[RequestModule[_, _]] = Nil

  def workspace: WorkspaceManager = ws

  def initialize(rootUri: Option[String], configuration: AlsConfigurationReader): Future[Unit] = {
    // Without a root uri the workspace gets an empty folder, which turns relationships off.
    ws = new WorkspaceManager(rootUri.getOrElse(""))
    modules = LanguageServer.modules(ws, configuration)
    // The configuration is applied to every module before any module's initialize starts.
    modules.foreach(_.applyConfig(None))
    Future.sequence(modules.map(_.initialize())).map(_ => ())
  }

  /**
   * Gives the first handler across all modules whose type equals the request type, or None when no
   * module has one. The cast relies on that equality.
   */
  def resolveHandler[P, R](requestType: RequestType[P, R]): Option[TelemeteredRequestHandler[P, R]] =
    modules
      .flatMap(_.getRequestHandlers)
      .find(_.`type` == requestType)
      .map(_.asInstanceOf[TelemeteredRequestHandler[P, R]])

  /**
   * Opening and editing both stage the full text as a file change.
   */
  def didOpen(uri: String, text: String): Future[Unit]   = workspace.changeFile(uri, text)
  def didChange(uri: String, text: String): Future[Unit] = workspace.changeFile(uri, text)
  def didClose(uri: String): Future[Unit]                = workspace.closeFile(uri)

  def didChangeConfiguration(mainFile: Option[String], profiles: Seq[String]): Future[Unit] =
    workspace.changeConfiguration(mainFile, profiles)

  def documentLinks(uri: String): Future[Seq[DocumentLink]] = workspace.relationships.get(uri).map(_.links(uri))

  /** The relationship link or alias under the position: the declaration's key or the anchor. */
  def definition(uri: String, position: Position): Future[Seq[Location]] = {
    def under(p: YPart) = p.sourceName == uri && p.range.contains(position.line + 1, position.character)
    def location(p: YPart) = Location(p.sourceName, LspRangeConverter.toLspRange(PositionRange(p.range)))
    workspace.relationships.get(uri).map { r =>
      // Targets of relationships come first and alias anchors after them. The list is empty when
      // nothing lies under the cursor.
      r.relationships.filter(l => under(l.source)).map(l => location(l.destination)) ++
        r.aliases.filter(a => under(a.alias)).map(a => location(a.anchor))
    }
  }

  /** The suggestions of the registered plugins at the position. */
  def completion(uri: String, position: Position): Future[Seq[RawSuggestion]] =
    workspace.getLastUnit(uri, "completion").flatMap(cu =>
      Suggestions.suggest(cu.unit, DtoPosition(position.line, position.character), cu.documentDefinition.schemaDefinitionResolver))

  /**
   * Option covers shutdown before initialize, while ws is still null.
   */
  def shutdown(): Future[Unit] = Option(ws).map(_.shutdown()).getOrElse(Future.unit)
}

object LanguageServer {
  def modules(workspace: WorkspaceManager, configuration: AlsConfigurationReader): Seq[RequestModule[_, _]] =
    Seq(new PropertyManager(workspace, configuration))
}

/*
 * Builds the workspace's main-file tree for the orchestrator and parses single files apart from
 * that tree. parseTree takes the config-change path if any snapshot entry has the CHANGE_CONFIG
 * kind, and the plain path otherwise. Both paths use processMainFileParse when a main file is set,
 * and otherwise clear the repository tree and return an empty one. The config path also stages
 * unseen files, notifies config subscribers and then stages isolated units for reisolation. One
 * fresh UUID per call is passed through parsing and notifications.
 */
package org.garletia.als.server.modules.workspace

import org.garletia.als.common.cancellation.CancellationToken
import org.garletia.als.logger.Logger
import org.garletia.als.server.modules.ast.CHANGE_CONFIG
import org.garletia.als.server.modules.project.NewConfigurationListener
import org.garletia.als.server.workspace.orchestrator.Workflow
import org.garletia.amfintegration.AmfImplicits.BaseUnitImp
import org.garletia.amfintegration.amfconfiguration.ProjectConfigurationState

import java.util.UUID
import scala.concurrent.{ExecutionContext, Future}

class WcmWorkflow(
    folderUri: String,
    parser: AmfParseService,
    repository: WorkspaceParserRepository,
    projectConfigAdapter: ProjectConfigurationAdapter,
    stagingArea: ParserStagingArea,
    configSubscribers: () => Seq[NewConfigurationListener],
    stageReisolate: (String) => Unit
)(implicit ec: ExecutionContext)
    extends Workflow[ParsedUnit, WcmTreeResult] {

  override def parseTree(snapshot: Snapshot, token: CancellationToken): Future[WcmTreeResult] = {
    // This id tags the whole pass, so the parser and the subscribers get the same value.
    val uuid = UUID.randomUUID().toString
    if (hasChangedConfigFile(snapshot))
      processChangeConfigSnapshot(snapshot, uuid)
    else
      processMFSnapshot(snapshot, uuid)
  }

  override def parseIsolated(uri: String, token: CancellationToken): Future[ParsedUnit] = {
    val uuid = UUID.randomUUID().toString
    this.parser
      .parse(uri, isDirty = false, uuid)
      .map(r => ParsedUnit(r, isCore = false, r.documentDefinition))
  }

  override def treeUris(t: WcmTreeResult): Set[String] = t.tree.parsedUnits.keySet

  override def treeUnit(t: WcmTreeResult, uri: String): Option[ParsedUnit] = t.tree.parsedUnits.get(uri)

  /**
   * Only the kind is checked, so one CHANGE_CONFIG entry sends the whole snapshot down the config
   * path.
   */
  private def hasChangedConfigFile(snapshot: Snapshot): Boolean = snapshot.files.map(_._2).contains(CHANGE_CONFIG)

  private def trailSlash(f: String): String = if (f.endsWith("/")) f else f + "/"

  private def processChangeConfigSnapshot(snapshot: Snapshot, uuid: String): Future[WcmTreeResult] = {
    Logger.debug("Processing Config Changes", "WcmWorkflow", "processChangeConfigSnapshot")
    // Staging happens before the configuration is read, and it leaves out the marker entries and
    // uris the repository already holds in its tree.
    stagingArea.enqueue(
      snapshot.files
        .filterNot { case (uri, kind) => kind == CHANGE_CONFIG || repository.inTree(uri) }
    )
    for {
      c <- this.projectConfigAdapter.getConfigurationState
      // Wrapping the read in a Future lets it compose in this for, and a thrown exception becomes
      // a failed Future.
      mainFile <- Future(c.projectState.config.mainFile)
      tree <- {
        mainFile match {
          // An empty main file string takes the same route as None. Subscribers are notified in
          // both branches before any parse or clear starts.
          case Some(mf) if mf.nonEmpty =>
            notifyConfigSubscribers(c.projectState, uuid)
            processMainFileParse(mf, uuid)
          case _ =>
            notifyConfigSubscribers(c.projectState, uuid)
            Future {
              repository.cleanTree()
              WcmTreeResult(EmptyFileTree, None)
            }
        }
      }
      // This starts only after the tree Future succeeds, and its result is dropped, so the tree is
      // what gets yielded.
      _ <- revalidateIsolatedUnits(c.profiles.map(_.path).toSet)
    } yield tree
  }

  private def notifyConfigSubscribers(state: ProjectConfigurationState, uuid: String): Unit =
    // The subscriber function is called on each notification, and a subscriber that throws is
    // logged without stopping the ones after it.
    configSubscribers.apply().foreach { s =>
      try {
        s.onNewAst(state, uuid)
      } catch {
        case e: Exception =>
          Logger.error(Logger.formatThrowable(s"Config subscriber $s threw", e),
                       "WcmWorkflow",
                       "processChangeConfigSnapshot")
      }
    }

  private def processMFSnapshot(snapshot: Snapshot, uuid: String): Future[WcmTreeResult] = {
    for {
      mf <- this.projectConfigAdapter.mainFile
      // Here Some("") is not filtered out and goes straight to processMainFileParse.
      tree <- mf match {
        case Some(mainFile) =>
          processMainFileParse(mainFile, uuid)
        case None =>
          Future {
            repository.cleanTree()
            WcmTreeResult(EmptyFileTree, None)
          }
      }
    } yield {
      tree
    }

  }

  private def processMainFileParse(mainFile: String, uuid: String): Future[WcmTreeResult] = {

    Logger.debug(s"Processing Tree changes with new 'mainFile': $mainFile",
                 "WcmWorkflow",
                 "processMainFileParse")

    // A main file that already holds the folder is taken as it is.
    val resolvedUri =
      (if (folderUri != "" && !mainFile.contains(folderUri)) trailSlash(folderUri) else "") + mainFile
    for {
      // These steps run in order, and the adapter receives the tree before the result is returned.
      // Any failing step fails the whole Future.
      u <- this.parser.parse(resolvedUri, isDirty = true, uuid)
      refs <- this.parser.getTweakedRefs(u.result.baseUnit)
      tree <- this.repository.buildTree(u, refs)
      _ <- this.projectConfigAdapter.newTree(tree)
    } yield WcmTreeResult(tree, Some(u))
  }

  private def revalidateIsolatedUnits(validationProfiles: Set[String]): Future[Unit] = {
    // a unit is revalidated when its profiles differ, unless it is a validation profile itself
    def shouldValidate(maybeResult: Option[ParsedUnit], validationProfiles: Set[String]): Boolean =
      // With forall, a uri that has no stored unit (None) is always chosen.
      maybeResult.forall { result =>
        val differentProfiles = result.parsedResult.context.state.projectState.config.validationDependency != validationProfiles
        val isProfile         = result.parsedResult.result.baseUnit.isValidationProfile()
        differentProfiles && !isProfile
      }

    // Selection and staging run inside one Future on ec, and stageReisolate is called once for
    // each chosen uri.
    Future {
      repository.getIsolatedUris
        .flatMap { uri =>
          if (shouldValidate(repository.getUnit(uri), validationProfiles)) {
            Some(uri)
          } else None
        }
        .foreach(stageReisolate)
    }
  }
}

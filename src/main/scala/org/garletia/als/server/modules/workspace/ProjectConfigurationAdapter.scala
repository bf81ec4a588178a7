/*
 * Holds the folder's project configuration as one immutable state and hands it out in
 * already-completed futures. update swaps that state whole. The state starts with no main file and
 * no profiles, and each update replaces both, resolving the profiles against the folder. newTree
 * only logs the uris of the tree it receives.
 */
package org.garletia.als.server.modules.workspace

import amf.core.internal.unsafe.PlatformSecrets
import org.garletia.als.logger.Logger
import org.garletia.amfintegration.amfconfiguration.{ALSConfigurationState, ProjectConfiguration, ProjectConfigurationState}

import scala.concurrent.Future

/** The folder's project configuration, as the client's settings give it. */
class ProjectConfigurationAdapter(folder: String) extends PlatformSecrets {

  /**
   * Volatile, so readers on other threads see the state that update last assigned.
   */
  @volatile private var state: ProjectConfigurationState = ProjectConfigurationAdapter.initialState(folder)

  /** mainFile stays relative to the folder; profiles are resolved against it. */
  def update(mainFile: Option[String], profiles: Seq[String]): Unit = {
    // The trailing slash makes the folder read as a directory when profiles are resolved against
    // it.
    val folderPath = if (folder.endsWith("/")) folder else folder + "/"
    state = ProjectConfigurationState(
      ProjectConfiguration(folder, mainFile, profiles.map(platform.resolvePath(folderPath, _)).toSet))
  }

  def getConfigurationState: Future[ALSConfigurationState] = Future.successful(ALSConfigurationState(state))

  /**
   * An empty main file is reported as None, the same as no main file.
   */
  def mainFile: Future[Option[String]] = Future.successful(state.config.mainFile.filter(_.nonEmpty))

  def newTree(tree: MainFileTree): Future[Unit] = {
    Logger.debug(s"New tree for $folder: ${tree.parsedUnits.keys.mkString(", ")}", "ProjectConfigurationAdapter", "newTree")
    Future.unit
  }
}

object ProjectConfigurationAdapter {
  def initialState(folder: String): ProjectConfigurationState =
    ProjectConfigurationState(ProjectConfiguration(folder, None, Set.empty))
}

/*
 * Receives each new project configuration state, together with an id.
 */
package org.garletia.als.server.modules.project

import org.garletia.amfintegration.amfconfiguration.ProjectConfigurationState

trait NewConfigurationListener {
  def onNewAst(state: ProjectConfigurationState, uuid: String): Unit
}

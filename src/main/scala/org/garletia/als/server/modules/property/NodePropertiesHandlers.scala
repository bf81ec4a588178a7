/*
 * Request handlers for reading and writing node properties. Each delegates to PropertyManager with
 * the document uri and a fresh random UUID. Reading passes the node path and returns
 * PropertyManager's result. Writing passes all entries and turns the abstract edit into a
 * WorkspaceEdit, either as documentChanges or as changes by uri. Both run on the global execution
 * context.
 */
package org.garletia.als.server.modules.property

import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.server.feature.property.{GetNodePropertiesRequestType, SetNodePropertiesRequestType}
import org.garletia.als.server.protocol.property.{GetNodePropertiesParams, GetNodePropertiesResult, SetNodePropertiesParams}
import org.garletia.als.server.workspace.WorkspaceManager
import org.garletia.lsp.edit.WorkspaceEdit
import org.garletia.lsp.feature.TelemeteredRequestHandler

import java.util.UUID
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class GetNodePropertiesHandler(workspace: WorkspaceManager)
    extends TelemeteredRequestHandler[GetNodePropertiesParams, GetNodePropertiesResult] {
  override def `type`: GetNodePropertiesRequestType.type = GetNodePropertiesRequestType

  override protected def task(params: GetNodePropertiesParams): Future[GetNodePropertiesResult] =
    PropertyManager.getNodeProperties(workspace, params.textDocument.uri, params.nodePath, UUID.randomUUID().toString)
}

/** Answers the edit in the form the client's capabilities take. */
class SetNodePropertiesHandler(workspace: WorkspaceManager, configurationReader: AlsConfigurationReader)
    extends TelemeteredRequestHandler[SetNodePropertiesParams, WorkspaceEdit] {
  override def `type`: SetNodePropertiesRequestType.type = SetNodePropertiesRequestType

  override protected def task(params: SetNodePropertiesParams): Future[WorkspaceEdit] =
    // The reader is fixed at construction, so the edit's form follows the capabilities this
    // handler was built with.
    PropertyManager
      .setNodeProperties(workspace, params.textDocument.uri, params.entries, UUID.randomUUID().toString)
      .map(_.toWorkspaceEdit(configurationReader.supportsDocumentChanges))
}

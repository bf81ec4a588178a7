/*
 * Binds the getNodeProperties and setNodeProperties method names to their parameter and result
 * types; Main dispatches on the same strings.
 */
package org.garletia.als.server.feature.property

import org.garletia.als.server.protocol.property.{GetNodePropertiesParams, GetNodePropertiesResult, SetNodePropertiesParams}
import org.garletia.lsp.edit.WorkspaceEdit
import org.garletia.lsp.feature.RequestType

object GetNodePropertiesRequestType extends RequestType[GetNodePropertiesParams, GetNodePropertiesResult]("getNodeProperties")

object SetNodePropertiesRequestType extends RequestType[SetNodePropertiesParams, WorkspaceEdit]("setNodeProperties")

/*
 * Parameters and results for reading and writing node properties. A node is named by a path within
 * a text document, and one set request may carry several entries.
 */
package org.garletia.als.server.protocol.property

import org.garletia.als.common.finder.jsonschema.JsonSchemaPropertyExtractor.Properties
import org.garletia.lsp.feature.common.TextDocumentIdentifier

case class GetNodePropertiesParams(textDocument: TextDocumentIdentifier, nodePath: String)

case class GetNodePropertiesResult(properties: Option[Properties])

case class NodePropertiesEntry(nodePath: String, properties: Properties)

case class SetNodePropertiesParams(textDocument: TextDocumentIdentifier, entries: Seq[NodePropertiesEntry])

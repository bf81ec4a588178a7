/*
 * Pairs a built main-file tree with the optional parse result of its main file.
 */
package org.garletia.als.server.modules.workspace

import org.garletia.amfintegration.amfconfiguration.AmfParseResult

final case class WcmTreeResult(tree: MainFileTree, ast: Option[AmfParseResult])

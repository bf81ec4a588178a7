/*
 * A clickable span in a document and the uri it opens.
 */
package org.garletia.lsp.feature.link

import org.garletia.lsp.feature.common.Range

case class DocumentLink(range: Range, target: String)

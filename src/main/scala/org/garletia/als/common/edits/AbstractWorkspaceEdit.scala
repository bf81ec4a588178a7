package org.garletia.als.common.edits

import org.garletia.lsp.edit.{TextDocumentEdit, WorkspaceEdit}

case class AbstractWorkspaceEdit(documentChanges: Seq[Either[TextDocumentEdit, Nothing]]) {

  /** As document changes when the client takes them, else as edits by uri. */
  def toWorkspaceEdit(supportsDocumentChanges: Boolean): WorkspaceEdit = {
    val edits = documentChanges.collect { case Left(e) => e }
    if (supportsDocumentChanges) WorkspaceEdit(None, Some(edits))
    else WorkspaceEdit(Some(edits.groupBy(_.textDocument.uri).map { case (uri, es) => uri -> es.flatMap(_.edits) }), None)
  }
}

object AbstractWorkspaceEdit {
  val empty: AbstractWorkspaceEdit = AbstractWorkspaceEdit(Nil)
}

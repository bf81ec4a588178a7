package org.garletia.lsp.edit

import org.garletia.lsp.feature.common.{Range, VersionedTextDocumentIdentifier}

case class TextEdit(range: Range, newText: String)

case class TextDocumentEdit(textDocument: VersionedTextDocumentIdentifier, edits: Seq[TextEdit])

/** Edits by uri (changes), or as document edits for clients that take documentChanges. */
case class WorkspaceEdit(changes: Option[Map[String, Seq[TextEdit]]], documentChanges: Option[Seq[TextDocumentEdit]])

/*
 * Test helpers that apply a workspace edit to a text in memory, write contents to temporary files,
 * and compare the contents of two files.
 */
package org.garletia.als.common.diff

import org.garletia.common.io.Fs
import org.garletia.lsp.edit.{TextEdit, WorkspaceEdit}
import org.scalatest.{Assertion, Assertions}

import java.nio.file.Files
import scala.concurrent.Future

/** Applies a workspace edit to a text and compares files. */
trait WorkspaceEditsTest extends Assertions {

  /** The edits of the (single) document, applied last first, so every range is of the original text. */
  def applyEdits(edit: WorkspaceEdit, content: Option[String]): String = {
    val text  = content.getOrElse("")
    // The start offset of each line. For "ab\nc" this gives 0, 3, 5, and the -1 limit keeps
    // trailing empty lines.
    val lines = text.split("\n", -1).scanLeft(0)(_ + _.length + 1)
    // A line past the last maps to the text's length, and every offset is capped at that length.
    def offset(line: Int, character: Int) = math.min(lines.lift(line).getOrElse(text.length) + character, text.length)
    // Edits from both forms are merged without regard to their document uri.
    val edits: Seq[TextEdit] = edit.changes.toSeq.flatMap(_.values.flatten) ++ edit.documentChanges.toSeq.flatten.flatMap(_.edits)
    edits
      .sortBy(e => (e.range.start.line, e.range.start.character))
      .reverse
      .foldLeft(text)((t, e) =>
        t.take(offset(e.range.start.line, e.range.start.character)) + e.newText + t.drop(offset(e.range.end.line, e.range.end.character)))
  }

  def writeTemporaryFile(name: String)(content: String): Future[String] = {
    // The temporary file keeps the extension of the given name.
    val path = Files.createTempFile("als-edit", name.substring(name.lastIndexOf('.'))).toString
    Fs.syncFile(path).write(content)
    Future.successful(path)
  }

  def assertDifferences(actual: String, expected: String): Future[Assertion] =
    Future.successful(assertResult(Fs.syncFile(expected).read(), s"$actual differs from $expected")(Fs.syncFile(actual).read()))
}

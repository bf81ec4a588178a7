// Stand-in for the common library's synchronous file system (org.garletia.common.io).
package org.garletia.common.io

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

class SyncFile(val path: String) {
  private val file: File = new File(path)

  def name: String             = file.getName
  def parent: String           = Option(file.getParent).getOrElse("")
  def isDirectory: Boolean     = file.isDirectory
  def list: Seq[SyncFile]      = Option(file.listFiles()).toSeq.flatten.sortBy(_.getName).map(f => new SyncFile(f.getPath))
  def read(): String           = new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8)
  def write(text: String): Unit = { file.getParentFile.mkdirs(); Files.write(file.toPath, text.getBytes(StandardCharsets.UTF_8)) }
}

object Fs {
  val separatorChar: Char              = File.separatorChar
  def syncFile(path: String): SyncFile = new SyncFile(path)
}

package org.garletia.als.common

import org.garletia.common.io.SyncFile

/** One test per file with a listed extension, found in a directory and its subdirectories. */
trait ByDirectoryTest {
  val ExpectedDir: String = "expected"

  def fileExtensions: Seq[String]
  def rootPath: String
  def testFile(content: String, file: SyncFile, parent: String): Unit
  protected def expectedFile(f: SyncFile, suffix: String = ""): String

  /** The file's directory below rootPath. */
  def cleanDirectory(f: SyncFile): String = f.parent.substring(f.parent.indexOf(rootPath) + rootPath.length)

  def forDirectory(dir: SyncFile, parent: String, includeRoot: Boolean = true): Unit = {
    val path = if (includeRoot) parent + dir.name + "/" else parent
    dir.list.foreach { f =>
      if (f.isDirectory && f.name != ExpectedDir) forDirectory(f, path)
      else if (fileExtensions.exists(f.name.endsWith)) testFile(f.read(), f, path)
    }
  }
}

/*
 * Collects file notifications between parse cycles and keeps only the latest kind for each uri.
 * Callers enqueue events and ask whether anything, a given uri or a configuration change is
 * pending. snapshot then drains everything at once. Every access takes the instance's lock.
 */
package org.garletia.als.server.modules.workspace

import org.garletia.als.server.modules.ast.{CHANGE_CONFIG, NotificationKind}

import scala.collection.mutable

case class Snapshot(files: Seq[(String, NotificationKind)])

/** Staged notifications, one per uri: a later event on a uri replaces the earlier one. */
class ParserStagingArea {
  private val staged: mutable.LinkedHashMap[String, NotificationKind] = mutable.LinkedHashMap.empty

  def enqueue(uri: String, kind: NotificationKind): Unit = synchronized {
    // Removing before putting moves a re-staged uri to the end of the insertion order, where a
    // bare put would keep its old place. For example, staging a, b and then a again gives b, a.
    staged.remove(uri)
    staged.put(uri, kind)
  }

  /**
   * Each pair takes the lock on its own, so other enqueues can interleave between pairs.
   */
  def enqueue(files: Seq[(String, NotificationKind)]): Unit = files.foreach { case (uri, kind) => enqueue(uri, kind) }

  def hasPending: Boolean = synchronized(staged.nonEmpty)

  def contains(uri: String): Boolean = synchronized(staged.contains(uri))

  def hasChangeConfig: Boolean = synchronized(staged.values.exists(_ == CHANGE_CONFIG))

  /** Drains the staged notifications. */
  def snapshot(): Snapshot = synchronized {
    // Copying and clearing under one lock means an event enqueued concurrently is neither lost nor
    // drained twice.
    val files = staged.toList
    staged.clear()
    Snapshot(files)
  }
}

package org.garletia.als.server.workspace.orchestrator

import org.garletia.als.common.cancellation.CancellationToken
import org.garletia.als.server.modules.workspace.Snapshot

import scala.concurrent.Future

/** Parses a snapshot as a tree (T) or one uri in isolation (U). */
trait Workflow[U, T] {
  def parseTree(snapshot: Snapshot, token: CancellationToken): Future[T]
  def parseIsolated(uri: String, token: CancellationToken): Future[U]
  def treeUris(t: T): Set[String]
  def treeUnit(t: T, uri: String): Option[U]
}

/** The units of earlier cycles. */
trait Cache[U] {
  def cachedUnit(uri: String): Option[U]
  def isInTree(uri: String): Boolean
  def isChanged(uri: String): Boolean
  def allKnownUris: Iterable[String]
}

/** Receives what each cycle produces. */
trait Publisher[U, T] {
  def onTreePublished(tree: T, snapshot: Snapshot): Unit
  def onIsolatedPublished(uri: String, unit: U): Unit
  def onRemoveFile(uri: String): Unit
}

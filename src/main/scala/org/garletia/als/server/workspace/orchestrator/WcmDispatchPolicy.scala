package org.garletia.als.server.workspace.orchestrator

import org.garletia.als.server.modules.ast.{CHANGE_CONFIG, CLOSE_FILE}
import org.garletia.als.server.modules.workspace.Snapshot

import scala.concurrent.Future

/**
  * A tree re-parse when the snapshot holds a configuration change or a changed file of the tree;
  * otherwise the snapshot's changed files outside the tree are parsed in isolation.
  */
class WcmDispatchPolicy(isInTree: String => Boolean) extends EventDispatchPolicy {

  override def requiresTreeReparse(snapshot: Snapshot,
                                   isInTreeFn: String => Boolean,
                                   isChangedFn: String => Boolean): Future[Boolean] =
    Future.successful(snapshot.files.exists {
      case (uri, kind) => kind == CHANGE_CONFIG || (isInTreeFn(uri) && isChangedFn(uri))
    })

  override def isolatedUris(snapshot: Snapshot): Set[String] =
    snapshot.files.collect { case (uri, kind) if kind != CHANGE_CONFIG && kind != CLOSE_FILE && !isInTree(uri) => uri }.toSet
}

package org.garletia.als.server.modules.workspace.relationships

import org.garletia.als.server.modules.workspace.CompilableUnit

import org.garletia.als.server.workspace.UnitAccessor

import scala.concurrent.Future

trait RelationshipManager {

  def get(uri: String): Future[RelationshipResults]

  /**
   * Returns the manager to use from then on; both shown implementations return themselves.
   */
  def withUnitAccessor(unitAccessor: UnitAccessor[CompilableUnit]): RelationshipManager

  /** Release internal state (memoized results and retained AST roots). */
  def disable(): Future[Unit]
}

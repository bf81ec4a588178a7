/*
 * A relationship manager that does nothing: every lookup succeeds at once with empty results, and
 * attaching a unit accessor or disabling keeps no state.
 */
package org.garletia.als.server.modules.workspace.relationships

import org.garletia.als.server.modules.workspace.CompilableUnit
import org.garletia.als.server.workspace.UnitAccessor

import scala.concurrent.Future

object OffRelationshipManager extends RelationshipManager {
  /**
   * The uri is never read, so unknown units still get empty results rather than a failed future.
   */
  override def get(uri: String): Future[RelationshipResults] =
    Future.successful(EmptyRelationshipResults)
  override def withUnitAccessor(ua: UnitAccessor[CompilableUnit]): RelationshipManager = this
  override def disable(): Future[Unit]                                                 = Future.unit
}

package org.garletia.als.suggestions.plugins.jsonschema

import org.garletia.als.logger.Logger
import org.garletia.als.suggestions.RawSuggestion
import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.amfintegration.amfconfiguration.executioncontext.Implicits.global

import scala.concurrent.Future

/** A completion plugin over the shapes of a JSON schema; a failing plugin suggests nothing. */
trait JsonSchemaBaseCompletionPlugin {
  def id: String

  def innerResolve(request: AmlCompletionRequest): Future[Seq[RawSuggestion]]

  def resolve(request: AmlCompletionRequest): Future[Seq[RawSuggestion]] =
    innerResolve(request).recover {
      case e: Exception =>
        Logger.error(Logger.formatThrowable(s"$id failed", e), id, "resolve")
        Nil
    }

  protected def emptySuggestion: Future[Seq[RawSuggestion]] = Future.successful(Nil)

  /** An item of a list whose item shape is not known. */
  protected def isUnresolvedArrayPosition(request: AmlCompletionRequest): Boolean =
    request.astPartBranch.isInArray && request.guessedShapes.isEmpty
}

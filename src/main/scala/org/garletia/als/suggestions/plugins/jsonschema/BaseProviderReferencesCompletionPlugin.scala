package org.garletia.als.suggestions.plugins.jsonschema

import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils
import org.garletia.als.suggestions.jsonschema.declarations.InferredDeclarationProvider
import org.garletia.als.suggestions.jsonschema.declarations.InferredDeclarationProvider.DeclarationType
import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.als.suggestions.{RawSuggestion, StringScalarRange, SuggestionStructure}

import scala.concurrent.Future

/**
  * At the value of a property whose shape carries fieldEntryType (a scalar, or an item of a list),
  * suggests the names declared with declarationType.
  */
trait BaseProviderReferencesCompletionPlugin extends JsonSchemaBaseCompletionPlugin {
  protected val declarationType: DeclarationType
  protected val fieldEntryType: DeclarationType

  protected def keyLike: Boolean = false

  protected def suggestion(name: String): RawSuggestion = RawSuggestion(name, SuggestionStructure(StringScalarRange))

  override def innerResolve(request: AmlCompletionRequest): Future[Seq[RawSuggestion]] =
    if (request.astPartBranch.isKeyLike != keyLike ||
        !request.guessedShapes.exists(JsonSchemaUtils.extractSemanticTypeIris(_).contains(fieldEntryType))) emptySuggestion
    else
      Future.successful(
        InferredDeclarationProvider.declarationNames(request.unit, request.resolver, Some(declarationType)).map(suggestion))
}

/** Suggests the names as keys inside a map whose shape carries fieldEntryType. */
trait KeyLikeBaseProviderReferencesCompletionPlugin extends BaseProviderReferencesCompletionPlugin {
  override protected def keyLike: Boolean = true

  override protected def suggestion(name: String): RawSuggestion =
    RawSuggestion.forKey(name, "reference", isAbsolute = false, None, Nil, StringScalarRange)
}

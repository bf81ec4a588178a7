package org.garletia.als.suggestions.plugins.jsonschema.agentnetwork

import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.als.suggestions.jsonschema.declarations.InferredDeclarationProvider

/** The names declared in the request's unit, of one kind or of every kind. */
trait RefKindDetection {

  protected def getDeclarationNamesForKind(request: AmlCompletionRequest, kind: String): Seq[String] =
    InferredDeclarationProvider.declarationNames(request.unit, request.resolver, Some(kind))

  protected def getAllDeclarationNames(request: AmlCompletionRequest): Seq[String] =
    InferredDeclarationProvider.declarationNames(request.unit, request.resolver, None)
}

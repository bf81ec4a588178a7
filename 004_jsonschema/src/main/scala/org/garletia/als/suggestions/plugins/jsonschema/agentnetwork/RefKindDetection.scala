package org.garletia.als.suggestions.plugins.jsonschema.agentnetwork

import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.als.suggestions.jsonschema.declarations.InferredDeclarationProvider
import org.garletia.amfintegration.vocabularies.jsonschema.agentnetwork.AgentNetworkVocabulary

/** The names declared in the request's unit, of one kind or of every kind. */
trait RefKindDetection {

  protected def getDeclarationNamesForKind(request: AmlCompletionRequest, kind: String): Seq[String] =
    InferredDeclarationProvider.declarationNames(request.unit, request.resolver, kind)

  protected def getAllDeclarationNames(request: AmlCompletionRequest): Seq[String] =
    InferredDeclarationProvider
      .declarations(request.unit, request.resolver)
      .filter(_.declarationType.startsWith(AgentNetworkVocabulary.KIND_BASE))
      .map(_.name)
      .distinct
}

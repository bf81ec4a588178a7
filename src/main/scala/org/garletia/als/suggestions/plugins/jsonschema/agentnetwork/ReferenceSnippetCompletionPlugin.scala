/*
 * Offers reference snippets as completions at key positions whose guessed schema shapes contain a
 * property tagged with a reference semantic type. Guessed shapes are unwrapped from arrays and
 * widened with the variants of their and/or/xone combinators. Those shapes decide both whether the
 * plugin applies and which kind IRIs filter the declaration names. Each resulting name becomes one
 * snippet, built inside a Future.
 */
package org.garletia.als.suggestions.plugins.jsonschema.agentnetwork

import amf.core.client.scala.model.domain.Shape
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import org.garletia.als.common.finder.jsonschema.JsonSchemaUtils
import org.garletia.als.suggestions.RawSuggestion
import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.als.suggestions.plugins.jsonschema.JsonSchemaBaseCompletionPlugin
import org.garletia.amfintegration.AmfImplicits.ShapeImp
import org.garletia.amfintegration.amfconfiguration.executioncontext.Implicits.global
import org.garletia.amfintegration.vocabularies.jsonschema.agentnetwork.AgentNetworkVocabulary

import scala.concurrent.Future

/**
  * Plugin that provides reference snippet completions for shapes with a property of a reference semantic type.
  */
object ReferenceSnippetCompletionPlugin extends JsonSchemaBaseCompletionPlugin with RefKindDetection {

  override def id = "ReferenceSnippetCompletionPlugin"

  private val refSemanticTypes =
    Set(AgentNetworkVocabulary.REF, AgentNetworkVocabulary.REFERENCE)

  override def innerResolve(request: AmlCompletionRequest): Future[Seq[RawSuggestion]] = {
    // Both checks run synchronously before any Future is started, so a non-key position returns
    // the empty result without further work.
    if (!applies(request) || isUnresolvedArrayPosition(request)) {
      emptySuggestion
    } else
      Future {
        resolveDeclarationNames(request)
          .map(name => RefSnippetBuilder.build(name))
      }
  }

  private def applies(request: AmlCompletionRequest): Boolean = {
    request.astPartBranch.isKeyLike && hasRefProperty(request)
  }

  private def resolvedShapes(request: AmlCompletionRequest): Seq[Shape] =
    request.guessedShapes.collect {
      // The catch-all case makes this collect act as a map: an array contributes its items shape
      // instead of itself, and every other shape passes through unchanged.
      case a: ArrayShape => a.items
      case other => other
    }

  private def allShapes(request: AmlCompletionRequest): Seq[Shape] = {
    val shapes = resolvedShapes(request)
    // The original shapes stay in the list, and only shapes with a non-empty and/or/xone merge add
    // their expanded variants after them.
    shapes ++ shapes
      .filter(_.mergedAndOrXone.nonEmpty)
      .flatMap(s => JsonSchemaUtils.expandAllVariants(s))
  }

  private def hasRefProperty(request: AmlCompletionRequest): Boolean = {
    allShapes(request).exists(hasPropertyWithRefSemanticType)
  }

  private def hasPropertyWithRefSemanticType(shape: Shape): Boolean = {
    shape match {
      case ns: NodeShape =>
        ns.properties.exists { prop: PropertyShape =>
          JsonSchemaUtils.extractSemanticTypeIris(prop).exists(refSemanticTypes.contains)
        }
      case _ => false
    }
  }

  private def findRefKinds(request: AmlCompletionRequest): Seq[String] = {
    allShapes(request)
      .flatMap {
        case ns: NodeShape => findRefKindInShape(ns).toSeq
        case _             => Seq()
      }
      .distinct
  }

  private def findRefKindInShape(shape: NodeShape): Option[String] = {
    val propIris = shape.properties.flatMap(JsonSchemaUtils.extractSemanticTypeIris)

    if (propIris.exists(refSemanticTypes.contains)) {
      // A shape with a ref property but no property IRI under KIND_BASE gives None, and only the
      // first matching IRI is used.
      propIris.find(_.startsWith(AgentNetworkVocabulary.KIND_BASE))
    } else None
  }

  private def resolveDeclarationNames(request: AmlCompletionRequest): Seq[String] = {
    val kindIris = findRefKinds(request)
    // If no shape names a kind, every declaration name is offered instead of a filtered set.
    if (kindIris.nonEmpty) {
      kindIris.flatMap(kind => getDeclarationNamesForKind(request, kind))
    } else {
      getAllDeclarationNames(request)
    }
  }
}

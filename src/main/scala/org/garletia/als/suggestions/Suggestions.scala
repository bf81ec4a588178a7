/*
 * Builds a completion request from the unit and position, runs every plugin on it concurrently,
 * and joins their results in plugin order. When no request can be built, which includes any unit
 * that is not a JSON-LD instance document, there are no suggestions.
 */
package org.garletia.als.suggestions

import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.{AmfObject, Shape}
import org.garletia.als.common.dtoTypes.Position
import org.garletia.als.suggestions.aml.AmlCompletionRequest
import org.garletia.als.suggestions.plugins.jsonschema.JsonSchemaDiscriminatorCompletionPlugin
import org.garletia.als.suggestions.plugins.jsonschema.agentnetwork.ReferenceSnippetCompletionPlugin
import org.garletia.als.suggestions.plugins.jsonschema.brokergroup._
import org.garletia.amfintegration.amfconfiguration.executioncontext.Implicits.global

import scala.concurrent.Future

/** Runs every registered completion plugin on the request at a position of a unit. */
object Suggestions {

  /**
   * The order here is the order of suggestions in the result.
   */
  val plugins = Seq(
    JsonSchemaDiscriminatorCompletionPlugin,
    ReferenceSnippetCompletionPlugin,
    LLMProviderReferencesCompletionPlugin,
    MCPServersProviderReferencesCompletionPlugin,
    ExternalAgentsProviderReferencesCompletionPlugin,
    BrokersProviderReferencesCompletionPlugin
  )

  def suggest(unit: BaseUnit, position: Position, resolver: AmfObject => Option[Shape]): Future[Seq[RawSuggestion]] =
    AmlCompletionRequest(unit, position, resolver) match {
      // Each plugin's resolve turns its exceptions into Nil, so one such failure does not fail the
      // whole sequence.
      case Some(request) => Future.sequence(plugins.map(_.resolve(request))).map(_.flatten)
      case None          => Future.successful(Nil)
    }
}

/*
 * Parses documents as JSON-LD instances, reading text through editorText as the resource loader.
 * Each result is paired with its schema's document definition and the project state. onNewAst
 * swaps in new state, and parse captures it before starting the future.
 */
package org.garletia.als.server.modules.workspace

import amf.core.client.scala.AMFGraphConfiguration
import amf.core.client.scala.model.document.BaseUnit
import amf.shapes.internal.jsonld.JsonLDInstanceBuilder
import org.garletia.als.server.modules.project.NewConfigurationListener
import org.garletia.amfintegration.AmfImplicits.BaseUnitImp
import org.garletia.amfintegration.amfconfiguration._

import scala.concurrent.{ExecutionContext, Future}

/**
  * Parses a uri from the editor's text, or else from disk, under the latest project configuration
  * it was notified of.
  */
class AmfParseService(editorText: String => Option[String], folder: String)(implicit ec: ExecutionContext)
    extends NewConfigurationListener {

  /**
   * Volatile so that state set by onNewAst is seen by parses started on other threads.
   */
  @volatile private var state: ProjectConfigurationState = ProjectConfigurationAdapter.initialState(folder)

  override def onNewAst(newState: ProjectConfigurationState, uuid: String): Unit = state = newState

  def parse(uri: String, isDirty: Boolean, uuid: String): Future[AmfParseResult] = {
    // Read once before the future starts, so a configuration arriving mid-parse leaves this
    // result's state unchanged.
    val parseState = state
    Future {
      val doc = JsonLDInstanceBuilder.parse(uri, AMFGraphConfiguration.predefined().withResourceLoader(editorText))
      AmfParseResult(AmfResult(doc), DocumentDefinition(doc.schema), AmfParseContext(ALSConfigurationState(parseState)))
    }
  }

  def getTweakedRefs(unit: BaseUnit): Future[Seq[BaseUnit]] = Future.successful(unit.flatRefs)
}

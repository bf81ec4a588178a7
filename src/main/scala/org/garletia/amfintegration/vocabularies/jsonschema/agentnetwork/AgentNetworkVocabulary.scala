/*
 * IRIs of the agent-network vocabulary; a kind IRI is KIND_BASE followed by the kind's name, as in
 * kind/Agent.
 */
package org.garletia.amfintegration.vocabularies.jsonschema.agentnetwork

object AgentNetworkVocabulary {
  val BASE: String      = "http://garletia.org/vocabularies/agent-network#"
  val REF: String       = BASE + "ref"
  val REFERENCE: String = BASE + "reference"
  val KIND_BASE: String = BASE + "kind/"
}

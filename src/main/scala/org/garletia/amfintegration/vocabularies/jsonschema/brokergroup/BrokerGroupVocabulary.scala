/*
 * IRIs of the broker-group vocabulary, each formed by appending a term to BASE.
 */
package org.garletia.amfintegration.vocabularies.jsonschema.brokergroup

object BrokerGroupVocabulary {
  val BASE: String = "http://garletia.org/vocabularies/broker-group#"

  // declaration types
  val LLM_PROVIDERS: String   = BASE + "llmProviders"
  val MCP_SERVERS: String     = BASE + "mcpServers"
  val EXTERNAL_AGENTS: String = BASE + "externalAgents"
  val BROKERS: String         = BASE + "brokers"

  // field entry types
  val LLM: String     = BASE + "llm"
  /**
   * In the completion tests, fields with these types are offered names from the matching
   * declaration maps.
   */
  val SERVERS: String = BASE + "servers"
  val LINKS: String   = BASE + "links"
}

/*
 * Four singleton completion plugins each pair a declaration type with a field entry type from
 * BrokerGroupVocabulary and an id, leaving the rest of their behaviour to the two base classes
 * they extend.
 */
package org.garletia.als.suggestions.plugins.jsonschema.brokergroup

import org.garletia.als.suggestions.jsonschema.declarations.InferredDeclarationProvider.DeclarationType
import org.garletia.als.suggestions.plugins.jsonschema.{
  BaseProviderReferencesCompletionPlugin,
  KeyLikeBaseProviderReferencesCompletionPlugin
}
import org.garletia.amfintegration.vocabularies.jsonschema.brokergroup.BrokerGroupVocabulary

/**
 * Pairs LLM_PROVIDERS declarations with LLM field entries under the non key-like base plugin.
 */
object LLMProviderReferencesCompletionPlugin extends BaseProviderReferencesCompletionPlugin {
  override def id = "LLMProviderReferencesCompletionPlugin"

  override protected val declarationType: DeclarationType = BrokerGroupVocabulary.LLM_PROVIDERS
  override protected val fieldEntryType: DeclarationType  = BrokerGroupVocabulary.LLM
}

/**
 * Same base as the LLM plugin, but pairs MCP_SERVERS declarations with SERVERS entries.
 */
object MCPServersProviderReferencesCompletionPlugin extends BaseProviderReferencesCompletionPlugin {
  override def id = "MCPServersProviderReferencesCompletionPlugin"

  override protected val declarationType: DeclarationType = BrokerGroupVocabulary.MCP_SERVERS
  override protected val fieldEntryType: DeclarationType  = BrokerGroupVocabulary.SERVERS
}

/**
 * Uses the key-like base and shares LINKS as its field entry type with the brokers plugin, so only
 * EXTERNAL_AGENTS sets the two apart.
 */
object ExternalAgentsProviderReferencesCompletionPlugin extends KeyLikeBaseProviderReferencesCompletionPlugin {
  override protected val declarationType: DeclarationType = BrokerGroupVocabulary.EXTERNAL_AGENTS
  override protected val fieldEntryType: DeclarationType  = BrokerGroupVocabulary.LINKS
  override def id: String                                 = "ExternalAgentsProviderReferencesCompletionPlugin"
}

/**
 * Differs from the external agents plugin only in its declaration type, BROKERS, and its id.
 */
object BrokersProviderReferencesCompletionPlugin extends KeyLikeBaseProviderReferencesCompletionPlugin {
  override protected val declarationType: DeclarationType = BrokerGroupVocabulary.BROKERS
  override protected val fieldEntryType: DeclarationType  = BrokerGroupVocabulary.LINKS
  override def id: String                                 = "BrokersProviderReferencesCompletionPlugin"
}

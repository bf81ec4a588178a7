/*
 * Runs completion on a YAML document checked against a schema with agent-network and broker-group
 * declaration maps, references, a discriminated oneOf, pattern properties and a list of
 * references. Each call writes the schema to a new folder, starts a server, opens the document and
 * asks for completion at each position. It answers, per position, the label and insert-text pairs.
 */
package org.garletia.als.suggestions

import org.garletia.als.server.ServerTestBase
import org.garletia.lsp.feature.common.Position
import org.scalatest.freespec.AsyncFreeSpec

import scala.concurrent.{ExecutionContext, Future}

class CompletionTest extends AsyncFreeSpec with ServerTestBase {
  implicit override val executionContext: ExecutionContext = ExecutionContext.global

  private val an = "http://garletia.org/vocabularies/agent-network#"
  private val bg = "http://garletia.org/vocabularies/broker-group#"
  /**
   * A variant whose type enum names it and which requires both type and a key of that same name.
   */
  private def variant(t: String) = s"""{"properties": {"type": {"enum": ["$t"]}, "$t": {}}, "required": ["type", "$t"]}"""
  /**
   * An object map whose semantic type makes its keys declarations of that type.
   */
  private def map(t: String)     = s"""{"type": "object", "@type": "$t"}"""
  /**
   * A ref typed both as a reference and as of kind Agent, so only agent names fit.
   */
  private val flow               = s"""{"properties": {"ref": {"@type": ["${an}ref", "${an}kind/Agent"]}}}"""
  private val schema =
    s"""{"properties": {"step": {"oneOf": [${variant("a")}, ${variant("b")}]}, "agents": ${map(an + "kind/Agent")},
        "tools": ${map(an + "kind/Tool")}, "llms": ${map(bg + "llmProviders")}, "mcp": ${map(bg + "mcpServers")},
        "ext": ${map(bg + "externalAgents")}, "brokers": ${map(bg + "brokers")},
        "flow": $flow, "team": {"type": "array", "items": $flow},
        "hs": {"patternProperties": {"^h": {"oneOf": [${variant("a")}, ${variant("b")}]}}},
        "any": {"properties": {"ref": {"@type": "${an}reference"}}},
        "agent": {"properties": {"llm": {"type": "string", "@type": "${bg}llm"},
          "servers": {"type": "array", "@type": "${bg}servers", "items": {"type": "string"}}, "links": ${map(bg + "links")}}}}}"""
  private val doc = "$schema: s.json\nagents: {p: 1}\ntools: {t: 1}\nllms: {o: 1}\nmcp: {f: 1}\next: {e: 1}\nbrokers: {m: 1}\n" +
    "flow:\n  x: 1\nany:\n  x: 1\nagent:\n  llm: \n  servers:\n    - \n  links:\n    \n\n"

  private def complete(text: String, positions: (Int, Int)*): Future[Seq[Seq[(String, String)]]] = {
    val root = folder("s.json" -> schema)
    server(root).flatMap { s =>
      s.didOpen(s"$root/d.yaml", text)
      Future.sequence(positions.map { case (l, c) => s.completion(s"$root/d.yaml", Position(l, c)).map(_.map(r => r.label -> r.insertText)) })
    }
  }

  "discriminated variants are offered as templates, then as the discriminator until it is set" in {
    // At the empty root line both step variants come as templates. Inside a step that holds a but
    // no type, the discriminator values are offered.
    complete(doc, (17, 0)).zip(complete(doc + "step:\n  a: 1\n", (19, 2))).flatMap {
      case (Seq(templates), Seq(inside)) =>
        assert(templates.map(_._1) == Seq("new step of type a", "new step of type b"))
        // The template writes the discriminator and leaves the variant's own key open.
        assert(templates.head._2 == "step:\n  type: a\n  a: ")
        assert(inside == Seq("type: a" -> "type: a", "type: b" -> "type: b"))
        // Once type is set, nothing is offered at that key.
        complete(doc + "step:\n  type: a\n", (19, 2)).map(set => assert(set == Seq(Nil)))
    }
  }

  "references and providers suggest the names declared with their type" in {
    // flow's ref takes only Agent names, and any's ref takes names of every kind. llm, the servers
    // item and links take the names of their broker-group maps. A position inside agents' own map
    // gets nothing.
    complete(doc, (8, 2), (10, 2), (12, 7), (14, 6), (16, 4), (1, 10)).map { results =>
      assert(results.map(_.map(_._2)) == Seq(
        Seq("ref: p"), Seq("ref: p", "ref: t"), Seq("o"), Seq("f"), Seq("e: ", "m: "), Nil))
    }
  }

  "a key that a pattern is found in, and a new item of a list of objects, are where keys go" in {
    // (5, 4) is a new key line in h1, matched by ^h, so its discriminator values are offered. (8,
    // 4) is a new item of team, which is offered agent names.
    complete("$schema: s.json\nagents: {p: 1}\nhs:\n  h1:\n    x: 1\n    \nteam:\n  - ref: p\n  - \n", (5, 4), (8, 4)).map { r =>
      assert(r.map(_.map(_._1)) == Seq(Seq("type: a", "type: b"), Seq("ref: p")))
    }
  }

  "a document without a schema answers nothing" in {
    // Without $schema, completion answers nothing.
    complete("flow:\n  \n", (1, 2)).map(r => assert(r == Seq(Nil)))
  }
}

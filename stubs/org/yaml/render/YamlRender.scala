// Stand-in for the YAML library's renderer (org.yaml.render): block-style YAML text of a node,
// starting at a given indentation.
package org.yaml.render

import org.yaml.model._
import org.yaml.snakeyaml.nodes.{NodeId, Tag}
import org.yaml.snakeyaml.resolver.Resolver

class YamlRenderOptions(val indentationSize: Int = 2) {
  def withIndentationSize(size: Int): YamlRenderOptions = new YamlRenderOptions(size)
}

object YamlRender {
  private val resolver = new Resolver()

  def render(node: YNode, indentation: Int, options: YamlRenderOptions): String =
    new Renderer(options.indentationSize).block(node, indentation)

  def scalarText(s: YScalar): String = s.value match {
    case null                  => "null"
    case str: String if quoted(str) =>
      "\"" + str.flatMap {
        case '"'  => "\\\""
        case '\\' => "\\\\"
        case '\n' => "\\n"
        case c    => c.toString
      } + "\""
    case v => v.toString
  }

  private def quoted(s: String): Boolean =
    s.isEmpty || s.trim != s || s.contains(": ") || s.contains(" #") || s.contains("\n") || s.endsWith(":") ||
      "-?:,[]{}#&*!|>'\"%@`".contains(s.head) || resolver.resolve(NodeId.scalar, s, true) != Tag.STR

  private class Renderer(size: Int) {
    private def pad(n: Int) = " " * n

    def block(node: YNode, indent: Int): String = node.value match {
      case m: YMap if m.entries.nonEmpty =>
        m.entries.map(e => pad(indent) + key(e.key) + ":" + afterKey(e.value, indent)).mkString
      case s: YSequence if s.nodes.nonEmpty =>
        s.nodes.map(n => pad(indent) + "-" + afterDash(n, indent)).mkString
      case other => pad(indent) + inline(other) + "\n"
    }

    private def key(k: YNode): String = k.asScalar.map(scalarText).getOrElse(inline(k.value))

    private def inline(v: YValue): String = v match {
      case s: YScalar   => scalarText(s)
      case _: YMap      => "{}"
      case _: YSequence => "[]"
    }

    private def nonEmpty(n: YNode): Boolean = n.value match {
      case m: YMap      => m.entries.nonEmpty
      case s: YSequence => s.nodes.nonEmpty
      case _            => false
    }

    private def afterKey(v: YNode, indent: Int): String =
      if (nonEmpty(v)) "\n" + block(v, indent + size) else " " + inline(v.value) + "\n"

    // The first line of a nested collection goes on the dash's line.
    private def afterDash(v: YNode, indent: Int): String =
      if (nonEmpty(v)) " " + block(v, indent + 2).drop(indent + 2) else " " + inline(v.value) + "\n"
  }
}

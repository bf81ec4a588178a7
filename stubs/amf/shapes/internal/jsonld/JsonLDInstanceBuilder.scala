// Stand-in for the model library's instance parser: a YAML or JSON document, with the files it
// includes through !include, as a JSON-LD instance document whose elements record the shape of the
// schema that its top-level $schema names.
package amf.shapes.internal.jsonld

import amf.core.client.scala.AMFGraphConfiguration
import amf.core.client.scala.model.document.BaseUnit
import amf.core.client.scala.model.domain.Shape
import amf.core.internal.unsafe.PlatformSecrets
import amf.shapes.client.scala.model.document.JsonLDInstanceDocument
import amf.shapes.client.scala.model.domain.{ArrayShape, NodeShape}
import amf.shapes.client.scala.model.domain.jsonldinstance._
import org.yaml.model._
import org.yaml.parser.YamlParser

import scala.collection.mutable
import scala.util.Try

object JsonLDInstanceBuilder extends PlatformSecrets {

  val IncludeTag = "!include"

  private val lenient: ParseErrorHandler = new ParseErrorHandler {
    def handle(message: String, range: InputRange): Unit = System.err.println(s"YAML error at $range: $message")
  }

  def parse(uri: String, config: AMFGraphConfiguration): JsonLDInstanceDocument =
    document(uri, config.load(uri).getOrElse(throw new java.io.FileNotFoundException(uri)), None, top = true, config, Set(uri))

  private def document(uri: String, text: String, shape: Option[Shape], top: Boolean,
                       config: AMFGraphConfiguration, visiting: Set[String]): JsonLDInstanceDocument = {
    val root = YamlParser(text, uri)(lenient).documents().headOption.map(_.node)
    val schema =
      if (!top) shape
      else
        for {
          m    <- root.collect { case YNode(m: YMap, _, _, _, _, _) => m }
          e    <- m.entries.find(_.key.asScalar.exists(_.text == "$schema"))
          path <- e.value.asScalar.map(_.text)
          json <- config.load(platform.resolvePath(uri, path))
          s    <- Try(JsonSchemaReader.read(json)).toOption
        } yield s
    val refs = mutable.ArrayBuffer.empty[BaseUnit]
    val elements = root.map(element(_, schema, config, visiting, refs)).toSeq
    val doc = new JsonLDInstanceDocument(uri, elements, refs.toList, schema, text)
    doc.annotations.yPart = root
    doc
  }

  /** The shape and the shapes that its allOf, anyOf and oneOf branches hold, recursively. */
  private def variants(s: Shape): Seq[Shape] = s +: (s.and ++ s.or ++ s.xone).flatMap(variants)

  private def propertyRange(shape: Option[Shape], key: String): Option[Shape] = {
    val nodes = shape.toSeq.flatMap(variants).collect { case n: NodeShape => n }
    nodes.flatMap(_.properties).find(p => p.patternName.isNullOrEmpty && p.name.option().contains(key))
      .orElse(nodes.flatMap(_.properties).find(p => p.patternName.option().exists(r => Try(r.r.findFirstIn(key).isDefined).getOrElse(false))))
      .map(_.range)
      .orElse(nodes.flatMap(_.additionalPropertiesSchema).headOption)
  }

  private def element(node: YNode, shape: Option[Shape], config: AMFGraphConfiguration, visiting: Set[String],
                      refs: mutable.Buffer[BaseUnit]): JsonLDElement = {
    val included = for {
      _      <- node.tag.filter(_ == IncludeTag)
      path   <- node.asScalar.map(_.text)
      target = platform.resolvePath(node.sourceName, path)
      if !visiting(target)
      text   <- config.load(target)
    } yield document(target, text, shape, top = false, config, visiting + target)
    included match {
      case Some(doc) =>
        refs += doc
        doc.encodes.headOption.getOrElse(new JsonLDScalar(null))
      case None =>
        val e = node.value match {
          case m: YMap =>
            new JsonLDObject(m.entries.map { entry =>
              val key = entry.key.asScalar.map(_.text).getOrElse("")
              JsonLDProperty(key, entry, element(entry.value, propertyRange(shape, key), config, visiting, refs))
            })
          case s: YSequence =>
            val items = shape.toSeq.flatMap(variants).collectFirst { case a: ArrayShape => a.items }
            new JsonLDArray(s.nodes.map(element(_, items, config, visiting, refs)))
          case s: YScalar => new JsonLDScalar(s.value)
        }
        e.definedBy = shape
        e.annotations.yPart = Some(node.value)
        e
    }
  }
}

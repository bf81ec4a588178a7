// Stand-in for the model library's JSON schema parser: reads type, properties, required, items,
// enum, const, oneOf, anyOf, allOf, patternProperties, additionalProperties, $ref to #/definitions
// or #/$defs, description, default and @type into shapes.
package amf.shapes.internal.jsonld

import amf.core.client.scala.model.domain.{Shape, StrField}
import amf.core.client.scala.model.domain.extensions.PropertyShape
import amf.shapes.client.scala.model.domain.{AnyShape, ArrayShape, NodeShape, ScalarShape}

import scala.collection.mutable

object JsonSchemaReader {
  def read(text: String): Shape = new Reader(ujson.read(text)).root

  private def plain(v: ujson.Value): Any = v match {
    case ujson.Str(s)  => s
    case ujson.Bool(b) => b
    case ujson.Num(n)  => if (n.isWhole) n.toLong else n
    case ujson.Null    => null
    case other         => other.render()
  }

  private class Reader(doc: ujson.Value) {
    private val refs = mutable.Map.empty[String, Shape]

    val root: Shape = shape(doc, None)

    /**
     * A $ref into another file, such as other.json#/definitions/a, is looked up here as keys of
     * this same document, so it ends in an empty object and an AnyShape with nothing set; the
     * model library instead loads the referenced document.
     */
    private def pointer(ref: String): ujson.Value =
      ref.stripPrefix("#").split("/").filter(_.nonEmpty).foldLeft(doc)((v, k) => v.obj.getOrElse(k, ujson.Obj()))

    private def shape(v: ujson.Value, ref: Option[String]): Shape = {
      val o = v.objOpt.getOrElse(mutable.LinkedHashMap.empty[String, ujson.Value])
      o.get("$ref").flatMap(_.strOpt) match {
        case Some(r) => refs.getOrElse(r, shape(pointer(r), Some(r)))
        case None =>
          val tpe = o.get("type").flatMap(_.strOpt)
          val s: Shape =
            if (tpe.contains("object") || o.contains("properties") || o.contains("patternProperties")) new NodeShape
            else if (tpe.contains("array") || o.contains("items")) new ArrayShape
            else tpe.map(new ScalarShape(_)).getOrElse(new AnyShape)
          ref.foreach(refs(_) = s)
          fill(s, o)
          s
      }
    }

    private def list(o: mutable.Map[String, ujson.Value], key: String): Seq[ujson.Value] =
      o.get(key).flatMap(_.arrOpt).map(_.toList).getOrElse(Nil)

    private def fill(s: Shape, o: mutable.Map[String, ujson.Value]): Unit = {
      s.xone = list(o, "oneOf").map(shape(_, None))
      s.or = list(o, "anyOf").map(shape(_, None))
      s.and = list(o, "allOf").map(shape(_, None))
      s.values = list(o, "enum").map(plain) ++ o.get("const").map(plain)
      s.description = o.get("description").flatMap(_.strOpt)
      s.default = o.get("default").map(plain)
      s.semanticTypes = o.get("@type").toSeq.flatMap(t => t.arrOpt.map(_.toList).getOrElse(List(t))).flatMap(_.strOpt)
      s match {
        case n: NodeShape =>
          val required = list(o, "required").flatMap(_.strOpt).toSet
          val named = o.get("properties").flatMap(_.objOpt).toSeq.flatMap(_.toSeq).map {
            case (k, p) => new PropertyShape(k, shape(p, None), if (required(k)) 1 else 0, StrField(None))
          }
          val patterns = o.get("patternProperties").flatMap(_.objOpt).toSeq.flatMap(_.toSeq).map {
            case (k, p) => new PropertyShape(k, shape(p, None), 0, StrField(Some(k)))
          }
          n.properties = named ++ patterns
          // additionalProperties given as false or true sets nothing in this stub. The model
          // library's node shape records additionalProperties false as a closed shape.
          n.additionalPropertiesSchema = o.get("additionalProperties").filter(_.objOpt.isDefined).map(shape(_, None))
        case a: ArrayShape => o.get("items").foreach(i => a.items = shape(i, None))
        case _             =>
      }
    }
  }
}

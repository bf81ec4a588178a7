// Stand-in for the YAML library's readers (org.yaml.convert): typed views of a node.
package org.yaml.convert

import org.yaml.model.{YMap, YNode, YScalar, YSequence}

trait YRead[T] {
  def read(node: YNode): Option[T]
}

object YRead {
  implicit object StringYRead extends YRead[String] {
    def read(node: YNode): Option[String] = node.value match {
      case s: YScalar if s.value != null => Some(s.text)
      case _                             => None
    }
  }
  implicit object YMapYRead extends YRead[YMap] {
    def read(node: YNode): Option[YMap] = node.value match {
      case m: YMap => Some(m)
      case _       => None
    }
  }
  implicit object YSeqYRead extends YRead[YSequence] {
    def read(node: YNode): Option[YSequence] = node.value match {
      case s: YSequence => Some(s)
      case _            => None
    }
  }
}

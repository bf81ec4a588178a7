package org.garletia.amfintegration.metrics

import java.util.concurrent.ConcurrentHashMap

/** Counters of work done on hot paths. */
object HotPathMetrics {

  object Keys {
    val RelationshipsVisitorBuild: String = "relationships.visitor.build"
  }

  private val counters = new ConcurrentHashMap[String, Long]()

  def inc(key: String): Unit = counters.merge(key, 1L, (a: Long, b: Long) => a + b)

  def count(key: String): Long = counters.getOrDefault(key, 0L)
}

package org.garletia.amfintegration.metrics

import org.garletia.als.logger.Logger

import java.util.concurrent.ConcurrentHashMap

/** Counters of work done on hot paths, reported in the log. */
object HotPathMetrics {

  object Keys {
    val RelationshipsVisitorBuild: String = "relationships.visitor.build"
  }

  private val counters = new ConcurrentHashMap[String, Long]()

  def inc(key: String): Unit = {
    val count = counters.merge(key, 1L, (a: Long, b: Long) => a + b)
    Logger.debug(s"$key: $count", "HotPathMetrics", "inc")
  }
}

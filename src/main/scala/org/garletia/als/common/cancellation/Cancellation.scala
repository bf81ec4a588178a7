package org.garletia.als.common.cancellation

import java.util.concurrent.atomic.AtomicBoolean

class CancellationException(message: String) extends Exception(message)

trait CancellationToken {
  def isCancelled: Boolean
}

object CancellationToken {

  /** A token that no source cancels. */
  val never: CancellationToken = new CancellationToken {
    override def isCancelled: Boolean = false
  }
}

/** Hands out one token and cancels it; cancelling twice is harmless. */
class CancellationSource {
  private val cancelled = new AtomicBoolean(false)

  val token: CancellationToken = new CancellationToken {
    override def isCancelled: Boolean = cancelled.get()
  }

  def cancel(): Unit = cancelled.set(true)
}

object CancellationSource {
  def apply(): CancellationSource = new CancellationSource
}

/*
 * Prints leveled lines to stderr as "[LEVEL] [component:subComponent] message". It times futures
 * by logging once at their start and once when they complete.
 */
package org.garletia.als.logger

import java.io.{PrintWriter, StringWriter}
import scala.concurrent.{ExecutionContext, Future}

/** Writes to stderr: stdout carries the protocol. */
object Logger {

  private def log(level: String, message: String, component: String, subComponent: String): Unit =
    System.err.println(s"[$level] [$component:$subComponent] $message")

  def debug(message: String, component: String, subComponent: String): Unit =
    log("DEBUG", message, component, subComponent)

  def warning(message: String, component: String, subComponent: String): Unit =
    log("WARNING", message, component, subComponent)

  def error(message: String, component: String, subComponent: String): Unit =
    log("ERROR", message, component, subComponent)

  /**
   * Joins the message, the throwable's text and its full stack trace into one string for error.
   */
  def formatThrowable(message: String, t: Throwable): String = {
    val trace = new StringWriter()
    t.printStackTrace(new PrintWriter(trace))
    s"$message: $t\n$trace"
  }

  /** Reports the begin and end message types of a timed process, with its duration. */
  def timeProcess[T](name: String,
                     beginType: String,
                     endType: String,
                     message: String,
                     uri: String,
                     process: => Future[T])(implicit ec: ExecutionContext): Future[T] = {
    // The clock starts before process is evaluated, since the parameter is by-name, so creating
    // the future counts toward the duration.
    val start = System.currentTimeMillis()
    log(beginType, s"$message ($uri)", name, "timeProcess")
    val result = process
    // The end line is logged on success and on failure, with ok telling which. The same future is
    // returned.
    result.onComplete(r =>
      log(endType, s"$message ($uri) took ${System.currentTimeMillis() - start} ms, ok=${r.isSuccess}", name, "timeProcess"))
    result
  }
}

/*
 * Runs the language server over byte streams. run reads Content-Length framed JSON-RPC messages
 * one at a time, and handle sends messages that have an id to request and the rest to
 * notification. Each reply is written when its future completes. getNodeProperties and
 * setNodeProperties go through handlers resolved by request type, while other requests call
 * LanguageServer directly. The process exits with 0 only if shutdown was received before input
 * ended or exit arrived.
 */
package org.garletia.als.server

import org.garletia.als.configuration.AlsConfigurationReader
import org.garletia.als.logger.Logger
import org.garletia.als.server.protocol.LanguageServer
import org.garletia.als.server.feature.property.{GetNodePropertiesRequestType, SetNodePropertiesRequestType}
import org.garletia.als.server.protocol.property._
import org.garletia.lsp.edit.{TextEdit, WorkspaceEdit}
import org.garletia.lsp.feature.common.{Position, Range, TextDocumentIdentifier}

import java.io.{BufferedInputStream, InputStream, OutputStream}
import java.nio.charset.StandardCharsets
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/** The start: LSP over stdin and stdout, JSON-RPC 2.0 messages with Content-Length headers. */
object Main {

  /**
   * Server futures and their completion callbacks run on the global pool, so send is called from
   * several threads.
   */
  implicit val ec: ExecutionContext = ExecutionContext.global

  def main(args: Array[String]): Unit = {
    val out = System.out
    // The real stdout is kept in out before the redirect, so stray prints reach stderr instead of
    // the protocol stream.
    System.setOut(System.err) // stdout carries the protocol only
    new Main(new LanguageServer, new BufferedInputStream(System.in), out).run()
  }

  def position(p: ujson.Value): Position = Position(p("line").num.toInt, p("character").num.toInt)

  def range(r: Range): ujson.Value =
    ujson.Obj("start" -> ujson.Obj("line" -> r.start.line, "character" -> r.start.character),
              "end"   -> ujson.Obj("line" -> r.end.line, "character" -> r.end.character))
}

class Main(server: LanguageServer, in: InputStream, out: OutputStream)(implicit ec: ExecutionContext) {
  import Main.{position, range}

  private var shutdownReceived = false

  private def readMessage(): Option[ujson.Value] = {
    // Reads one header line byte by byte, dropping carriage returns. It gives None only at end of
    // stream with nothing read, so an unterminated last line still comes back.
    def line(): Option[String] = {
      val sb = new StringBuilder
      var c  = in.read()
      while (c != -1 && c != '\n') { if (c != '\r') sb += c.toChar; c = in.read() }
      if (c == -1 && sb.isEmpty) None else Some(sb.toString)
    }
    var length = -1
    var header = line()
    // Headers end at the first empty line, and the last Content-Length wins; drop(15) skips
    // "content-length:".
    while (header.exists(_.nonEmpty)) {
      header.filter(_.toLowerCase.startsWith("content-length:")).foreach(h => length = h.drop(15).trim.toInt)
      header = line()
    }
    // End of stream inside the headers, or no Content-Length header, gives None and ends the run
    // loop.
    if (header.isEmpty || length < 0) None
    else {
      val bytes = new Array[Byte](length)
      var read  = 0
      // One read may return fewer bytes than asked, so it loops until the whole body has arrived.
      // The length counts bytes, and the body is decoded as UTF-8 only afterwards.
      while (read < length) {
        val n = in.read(bytes, read, length - read)
        if (n < 0) return None
        read += n
      }
      Some(ujson.read(new String(bytes, StandardCharsets.UTF_8)))
    }
  }

  /**
   * Synchronized because callbacks on several threads send replies, and a header must not
   * interleave with another body. The length counts UTF-8 bytes, not characters.
   */
  private def send(message: ujson.Value): Unit = out.synchronized {
    val bytes = ujson.write(message).getBytes(StandardCharsets.UTF_8)
    out.write(s"Content-Length: ${bytes.length}\r\n\r\n".getBytes(StandardCharsets.US_ASCII))
    out.write(bytes)
    out.flush()
  }

  def run(): Unit = {
    var message = readMessage()
    while (message.isDefined) {
      // A message that throws is logged and skipped, so the loop keeps reading.
      Try(handle(message.get)).failed.foreach(e => Logger.error(Logger.formatThrowable("Bad message", e), "Main", "run"))
      message = readMessage()
    }
    sys.exit(if (shutdownReceived) 0 else 1)
  }

  private def uri(params: ujson.Value): String = params("textDocument")("uri").str

  private def handle(message: ujson.Value): Unit = {
    val method = message.obj.get("method").map(_.str).getOrElse("")
    val params = message.obj.getOrElse("params", ujson.Obj())
    // An id marks a request that gets a reply; without one, the message is a notification and gets
    // none.
    message.obj.get("id") match {
      case Some(id) =>
        // Throwing while building the future, such as on a missing param, gives -32602; a failed
        // future gives -32603; an unknown method gives -32601.
        Try(request(method, params)) match {
          case Success(Some(result)) =>
            result.onComplete {
              case Success(r) => send(ujson.Obj("jsonrpc" -> "2.0", "id" -> id, "result" -> r))
              case Failure(e) => sendError(id, -32603, e.getMessage)
            }
          case Success(None) => sendError(id, -32601, s"Method not found: $method")
          case Failure(e)    => sendError(id, -32602, s"Invalid params: $e")
        }
      case None => notification(method, params)
    }
  }

  private def sendError(id: ujson.Value, code: Int, text: String): Unit =
    send(ujson.Obj("jsonrpc" -> "2.0", "id" -> id, "error" -> ujson.Obj("code" -> code, "message" -> text)))

  private def notification(method: String, params: ujson.Value): Unit = method match {
    case "textDocument/didOpen" => server.didOpen(uri(params), params("textDocument")("text").str)
    case "textDocument/didChange" =>
      // Only the last change's text is used, matching the full-document sync advertised in
      // initialize.
      server.didChange(uri(params), params("contentChanges").arr.last("text").str)
    case "textDocument/didClose" => server.didClose(uri(params))
    case "workspace/didChangeConfiguration" =>
      // Missing settings give None and no profiles, and profiles that are not strings are dropped.
      val settings = params.obj.get("settings").flatMap(_.objOpt)
      server.didChangeConfiguration(
        settings.flatMap(_.get("mainFile")).flatMap(_.strOpt),
        settings.flatMap(_.get("profiles")).flatMap(_.arrOpt).toSeq.flatten.flatMap(_.strOpt)
      )
    case "exit" => sys.exit(if (shutdownReceived) 0 else 1)
    case _      => ()
  }

  private def request(method: String, params: ujson.Value): Option[Future[ujson.Value]] = method match {
    case "initialize" =>
      // A missing capability path or a non-boolean value counts as false.
      val documentChanges = Try(params("capabilities")("workspace")("workspaceEdit")("documentChanges").bool).getOrElse(false)
      // Advertises full text sync (1) plus link, definition and completion providers.
      Some(
        server
          .initialize(params.obj.get("rootUri").flatMap(_.strOpt), AlsConfigurationReader(documentChanges))
          .map(_ =>
            ujson.Obj(
              "capabilities" -> ujson.Obj(
                "textDocumentSync"      -> 1,
                "documentLinkProvider"  -> ujson.Obj(),
                "definitionProvider"    -> true,
                "completionProvider"    -> ujson.Obj()
              ))))
    case "shutdown" =>
      // Set before the server shuts down, so a later exit or end of input exits with 0.
      shutdownReceived = true
      Some(server.shutdown().map(_ => ujson.Null))
    case "textDocument/documentLink" =>
      Some(server.documentLinks(uri(params)).map(ls =>
        ujson.Arr.from(ls.map(l => ujson.Obj("range" -> range(l.range), "target" -> l.target)))))
    case "textDocument/definition" =>
      Some(server.definition(uri(params), position(params("position"))).map(ls =>
        ujson.Arr.from(ls.map(l => ujson.Obj("uri" -> l.uri, "range" -> range(l.range))))))
    case "textDocument/completion" =>
      Some(server.completion(uri(params), position(params("position"))).map(ss =>
        ujson.Arr.from(ss.map(s => ujson.Obj("label" -> s.label, "insertText" -> s.insertText)))))
    // No registered handler gives None, which becomes method not found; a result without
    // properties is sent as null.
    case "getNodeProperties" =>
      server.resolveHandler(GetNodePropertiesRequestType).map(
        _.apply(GetNodePropertiesParams(TextDocumentIdentifier(uri(params)), params("nodePath").str))
          .map(r => ujson.Obj("properties" -> r.properties.map(PropertiesJson.write).getOrElse(ujson.Null))))
    case "setNodeProperties" =>
      // Entries are parsed before the handler lookup, so a malformed entry is reported as invalid
      // params even when no handler exists.
      val entries = params("entries").arr.map(e => NodePropertiesEntry(e("nodePath").str, PropertiesJson.read(e("properties"))))
      server.resolveHandler(SetNodePropertiesRequestType).map(
        _.apply(SetNodePropertiesParams(TextDocumentIdentifier(uri(params)), entries)).map(workspaceEdit))
    case _ => None
  }

  /**
   * Writes whichever of changes and documentChanges the edit carries; an absent version is sent as
   * null.
   */
  private def workspaceEdit(edit: WorkspaceEdit): ujson.Value = {
    def edits(es: Seq[TextEdit]) = ujson.Arr.from(es.map(e => ujson.Obj("range" -> range(e.range), "newText" -> e.newText)))
    val json = ujson.Obj()
    edit.changes.foreach(c => json("changes") = ujson.Obj.from(c.map { case (u, es) => u -> edits(es) }))
    edit.documentChanges.foreach(dc => json("documentChanges") = ujson.Arr.from(dc.map(d => ujson.Obj(
      "textDocument" -> ujson.Obj("uri" -> d.textDocument.uri, "version" -> d.textDocument.version.map(ujson.Num(_)).getOrElse(ujson.Null)),
      "edits"        -> edits(d.edits)))))
    json
  }
}

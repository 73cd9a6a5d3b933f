/*
 * Validates an item_source parameter map and turns its optional SQL text into a Scan. address
 * checks the allowed keys and the uri shape, then calls view, query and selection only for their
 * checks, so any bad parameter fails the whole call with the IllegalArgumentException thrown by
 * require. query hands the text to ItemSql.parse, a tokenizer plus recursive-descent parser that
 * accepts only SELECT columns FROM source WHERE predicate LIMIT n. In predicates OR binds looser
 * than AND, and AND binds looser than NOT and comparisons.
 */
package xstream.execution

import java.net.URI
import java.util.{Map => JMap}
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import xstream.data.{Data, Scan, DataViewSupports, Literal, Predicate}
import com.fasterxml.jackson.databind.JsonNode

object ItemSourceParameters:
  def address(params: JMap[String, Object], origin: Option[String] = None): String =
    require(params.keySet.asScala.toSet.subsetOf(Set("uri", "view", "sql", "selection")),
      "unsupported item_source parameter")
    // isInstanceOf is false for null, so a missing uri also fails here.
    require(params.get("uri").isInstanceOf[String], "item_source requires uri")
    val value = params.get("uri").toString
    val u = URI.create(value)
    require(u.getQuery == null && u.getFragment == null && u.getUserInfo == null,
      "Item address cannot contain credentials, query or fragment")
    val context = u.getScheme == "context"
    // A remote address needs a scheme and host, and getPort returns -1 when no port is given.
    if context then
      require(u.getRawAuthority == null && !u.isOpaque && value.startsWith("context:/") &&
        !value.startsWith("context://"), "expected context:/dataset/item")
    else require(u.getScheme != null && u.getHost != null &&
      (u.getPort == -1 || (u.getPort > 0 && u.getPort <= 65535)), "uri must be context:/dataset/item or a complete remote Item URI")
    // The -1 limit keeps trailing empty segments, so /ds/item/ yields ds, item and an empty
    // segment, which the nonEmpty check rejects.
    val parts = Option(u.getPath).getOrElse("").stripPrefix("/").split("/", -1)
    require(parts.length >= 2 && parts.forall(p => p.nonEmpty && p != "." && p != "..") &&
      !value.exists(_.isControl) && !value.contains("\\"), "item_source requires a dataset and Item path")
    view(params); query(params); selection(params)
    // context addresses are resolved against the origin when one is given
    if context then origin.map(_.stripSuffix("/") + u.getRawPath).getOrElse(value) else value

  def view(params: JMap[String, Object]): String =
    require(!params.containsKey("view") || params.get("view").isInstanceOf[String], "view must be a string")
    // The view defaults to records when sql is present and to auto otherwise, but an explicit auto
    // is rejected below.
    val v = Option(params.get("view")).map(_.toString)
      .getOrElse(if params.containsKey("sql") then "records" else "auto")
    require(v.matches("[a-z][a-z0-9_-]*") && (!params.containsKey("view") || v != "auto"),
      "unsupported item_source view")
    require(!params.containsKey("sql") || v == "records", "sql requires records view")
    v

  def selection(params: JMap[String, Object]): Option[JsonNode] =
    // An absent key is allowed, but a key mapped to null is not.
    require(!params.containsKey("selection") || params.get("selection") != null, "selection must be a mapping")
    Option(params.get("selection")).map { raw =>
      val n = Data.mapper.valueToTree[JsonNode](raw)
      // The bound applies to the serialized JSON byte length.
      require(n.isObject && Data.mapper.writeValueAsBytes(n).length <= DataViewSupports.MaxMetadataBytes,
        "selection must be a bounded mapping")
      // Calling view(params) here checks the view again, and selection is refused for the records
      // and bytes views.
      require(!params.containsKey("sql") && !Set("records", "bytes")(view(params)),
        "selection requires a scientific view and cannot use sql")
      n
    }

  def query(params: JMap[String, Object]): Option[Scan] =
    require(!params.containsKey("sql") || params.get("sql") != null, "sql must be a string")
    Option(params.get("sql")).map { value =>
      require(value.isInstanceOf[String], "sql must be a string")
      ItemSql.parse(value.toString)
    }

object ItemSql:
  def parse(sql: String): Scan =
    require(sql.trim.nonEmpty && sql.length <= 16384, "sql must contain 1 to 16384 characters")
    // Quoted strings use doubled quotes as escapes, and two-character operators come before single
    // characters so <= is not split into < and =.
    val token = raw"'(?:(?:'')|[^'])*'|\"(?:(?:\"\")|[^\"])*\"|<=|>=|<>|!=|[(),*=<>;]|[+-]?[0-9]+(?:\.[0-9]+)?(?:[eE][+-]?[0-9]+)?|[A-Za-z_][A-Za-z0-9_]*".r
    val matches = token.findAllMatchIn(sql).toVector
    // only whitespace may appear between tokens
    var end = 0
    matches.foreach { m =>
      // Any gap between matches must be whitespace, so a stray character such as % between tokens
      // fails.
      require(sql.substring(end, m.start).trim.isEmpty, "unsupported SQL syntax")
      end = m.end
    }
    // The same check covers text after the last token, and the token count is capped.
    require(sql.substring(end).trim.isEmpty && matches.size <= 1024, "unsupported or overly complex SQL")
    val tokens = matches.map(_.matched)
    var i = 0
    var depth = 0
    // Keyword matching ignores case, but a quoted "SELECT" never equals SELECT.
    def peek(s: String) = i < tokens.size && tokens(i).equalsIgnoreCase(s)
    def take() = { require(i < tokens.size, "incomplete SQL query"); val t = tokens(i); i += 1; t }
    def expect(s: String) = require(take().equalsIgnoreCase(s), s"expected SQL $s")
    def ident() =
      val s = take()
      require(s.matches("[A-Za-z_][A-Za-z0-9_]*") || s.startsWith("\"") && s.endsWith("\""), "expected column name")
      // A quoted identifier loses its outer quotes and doubled quotes collapse, so "a""b" becomes
      // a"b.
      if s.startsWith("\"") then s.drop(1).dropRight(1).replace("\"\"", "\"") else s
    def literal(): Literal =
      val s = take()
      if s.startsWith("'") then Literal("string", s.drop(1).dropRight(1).replace("''", "'"))
      else if Set("true", "false")(s.toLowerCase) then Literal("boolean", s.toLowerCase)
      else
        require(s.matches("[+-]?[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?"), "expected SQL literal")
        // For example, 1e3 is typed float, 1.5 decimal and -2 integer.
        Literal(if s.exists(c => c == 'e' || c == 'E') then "float" else if s.contains('.') then "decimal" else "integer", s)
    def atom(): Predicate =
      // depth rises on each nested atom call through NOT or parentheses, and a throw ends the
      // parse without restoring it.
      depth += 1
      require(depth <= 32, "SQL predicate nesting exceeds 32")
      val p =
        if peek("NOT") then { take(); Predicate("not", children = Seq(atom())) }
        else if peek("(") then
          take()
          val p = or(); expect(")"); p
        else
          val col = ident()
          if peek("IS") then
            take()
            val not = peek("NOT"); if not then take()
            expect("NULL")
            Predicate(if not then "is_not_null" else "is_null", col)
          else if peek("IN") then
            take(); expect("(")
            val values = ArrayBuffer(literal())
            while peek(",") do { take(); values += literal() }
            expect(")")
            Predicate("in", col, values.toVector)
          else
            // The operator token is consumed as the map key, and any other token, such as LIKE,
            // throws.
            val op = Map("=" -> "eq", "!=" -> "ne", "<>" -> "ne", "<" -> "lt", "<=" -> "le", ">" -> "gt", ">=" -> "ge")
              .getOrElse(take(), throw IllegalArgumentException("unsupported comparison"))
            Predicate(op, col, Seq(literal()))
      depth -= 1
      p
    def and(): Predicate =
      var p = atom()
      // The loop builds a left-leaning tree, so a AND b AND c becomes and(and(a,b),c).
      while peek("AND") do { take(); p = Predicate("and", children = Seq(p, atom())) }
      p
    def or(): Predicate =
      var p = and()
      while peek("OR") do { take(); p = Predicate("or", children = Seq(p, and())) }
      p
    expect("SELECT")
    // * yields None for the column list.
    val columns = if peek("*") then { take(); None } else
      val c = ArrayBuffer(ident())
      while peek(",") do { take(); c += ident() }
      Some(c.toVector)
    // The only accepted table name is source, in any case.
    expect("FROM"); expect("source")
    val predicate = if peek("WHERE") then { take(); Some(or()) } else None
    val limit = if peek("LIMIT") then
      take()
      val n = take()
      require(n.matches("[0-9]+"), "LIMIT must be a nonnegative integer")
      Some(n.toLong)
    else None
    // One trailing semicolon is allowed.
    if peek(";") then take()
    // Every token must be consumed, so leftover text such as ORDER BY fails here.
    require(i == tokens.size, "unsupported SQL clause; use SELECT columns FROM source WHERE predicate LIMIT n")
    Scan(predicate, columns, limit)

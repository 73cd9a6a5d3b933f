/*
 * Checks a JSON-Schema-like parameter definition limited to a small keyword set, then checks enum
 * members and defaults against it. validate requires a top-level object type and starts
 * definition, which checks each node's keywords by its declared types and recurses into
 * properties, additionalProperties and items, up to depth 16. definition passes enum members and
 * defaults to value, which matches a concrete node against a definition, recursing into fields and
 * elements and applying bounds. Any failure is an IllegalArgumentException from require, its
 * message prefixed by a dotted path such as parameters.limit.
 */
package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
import scala.math.BigDecimal as SBigDecimal

object ParameterSchema:
  private val types = Set("string", "integer", "number", "boolean", "null", "object", "array")
  private val common = Set("type", "title", "description", "default", "enum")
  private def declared(s: JsonNode) = if s.path("type").isArray then s.path("type").elements.asScala.map(_.asText).toSet else Set(s.path("type").asText)
  private def check(ok: Boolean, path: String, message: String): Unit = require(ok, s"$path: $message")
  def validate(schema: JsonNode): Unit =
    check(schema != null && schema.isObject && schema.path("type").asText == "object", "parameters", "must be an object schema")
    definition(schema, "parameters", 0)
  private def definition(s: JsonNode, path: String, depth: Int): Unit =
    check(depth <= 16, path, "schema nesting exceeds 16")
    check(s != null && s.isObject, path, "definition must be an object")
    val ts = declared(s)
    // The size comparison catches repeated types: ["string","string"] yields a set of size 1
    // against an array of size 2.
    check(ts.nonEmpty && ts.subsetOf(types) && (!s.path("type").isArray || ts.size == s.path("type").size), path, "unsupported, duplicate or missing type")
    val extra = ts.flatMap {
      case "string" => Set("minLength", "maxLength"); case "number" | "integer" => Set("minimum", "maximum")
      case "array" => Set("items", "minItems", "maxItems"); case "object" => Set("properties", "required", "additionalProperties"); case _ => Set.empty
    }
    check(s.fieldNames.asScala.toSet.subsetOf(common ++ extra), path, "unsupported schema keyword")
    Seq("title", "description").foreach(k => check(!s.has(k) || s.path(k).isTextual, path, s"$k must be text"))
    if ts("object") then
      val p = s.path("properties"); check(p.isObject, path, "properties must be an object")
      // Object schemas must state additionalProperties; leaving it out is an error rather than a
      // default.
      check(s.has("additionalProperties") && (s.path("additionalProperties").isBoolean || s.path("additionalProperties").isObject), path, "additionalProperties must explicitly be boolean or a schema")
      if s.path("additionalProperties").isObject then definition(s.path("additionalProperties"), s"$path.*", depth + 1)
      p.fields.asScala.foreach { e =>
        check(e.getKey.nonEmpty && !e.getKey.exists(Character.isISOControl), path, "invalid property name")
        definition(e.getValue, s"$path.${e.getKey}", depth + 1)
      }
      // required is also mandatory, because the missing node's path is not an array.
      val r = s.path("required"); check(r.isArray && r.elements.asScala.forall(n => n.isTextual && p.has(n.asText)), path, "required must list declared properties")
      check(r.elements.asScala.map(_.asText).toSeq.distinct.size == r.size, path, "duplicate required property")
    // items is mandatory for arrays, because a missing node fails the object check at the top of
    // definition.
    if ts("array") then definition(s.path("items"), s"$path.items", depth + 1)
    val pairs = ts.toSeq.flatMap {
      case "string" => Seq("minLength" -> "maxLength"); case "number" | "integer" => Seq("minimum" -> "maximum")
      case "array" => Seq("minItems" -> "maxItems"); case _ => Nil
    }
    pairs.foreach { (lo, hi) =>
      // Only minimum and maximum may be fractional or negative; length and item counts must be
      // nonnegative integers.
      Seq(lo, hi).filter(s.has).foreach { k => val n = s.path(k); check(n.isNumber && n.asDouble.isFinite, path, s"$k must be finite")
        if k != "minimum" && k != "maximum" then check(n.isIntegralNumber && n.asLong >= 0, path, s"$k must be a nonnegative integer") }
      // Bounds are compared as decimals to avoid double rounding, so minLength 5 with maxLength 3
      // fails.
      if s.has(lo) && s.has(hi) then check(s.path(lo).decimalValue.compareTo(s.path(hi).decimalValue) <= 0, path, s"$lo exceeds $hi")
    }
    if s.has("enum") then
      val e = s.path("enum"); check(e.isArray && e.size > 0, path, "enum must be a nonempty array")
      // Enum members are checked with checkEnum false, so only their type and bounds are tested,
      // not their membership in the enum itself.
      check(e.elements.asScala.toSeq.distinct.size == e.size, path, "duplicate enum value"); e.elements.asScala.foreach(value(s, _, path, false))
    if s.has("default") then value(s, s.path("default"), s"$path.default")
  private def value(s: JsonNode, v: JsonNode, path: String, checkEnum: Boolean = true): Unit =
    val ts = declared(s)
    def fits(t: String) = t match
      case "string" => v.isTextual; case "integer" => v.isIntegralNumber
      case "number" => v.isNumber && v.asDouble.isFinite
      case "boolean" => v.isBoolean; case "null" => v.isNull; case "array" => v.isArray; case "object" => v.isObject
    // An integer fits both integer and number, so for the union ["number","integer"] the value 3
    // is handled as integer.
    check(ts.exists(fits), path, s"value must have type ${ts.mkString("/")}")
    // With a type union, the first matching type in alphabetical order decides the bounds and children checked.
    val t = ts.toSeq.sorted.find(fits).get
    // Membership uses JsonNode equality against each enum element.
    if checkEnum && s.has("enum") then check(s.path("enum").elements.asScala.exists(_ == v), path, "value is not in enum")
    if t == "object" then
      s.path("required").elements.asScala.foreach(k => check(v.has(k.asText), path, s"missing ${k.asText}"))
      v.fields.asScala.foreach { e =>
        // Undeclared fields fall to additionalProperties: a schema there is recursed into,
        // otherwise the boolean must be true.
        val sub = s.path("properties").get(e.getKey)
        if sub == null then
          val a = s.path("additionalProperties")
          if a.isObject then value(a, e.getValue, s"$path.${e.getKey}") else check(a.asBoolean, path, s"unknown ${e.getKey}")
        else value(sub, e.getValue, s"$path.${e.getKey}")
      }
    if t == "array" then v.elements.asScala.foreach(n => value(s.path("items"), n, s"$path[]"))
    // Strings are measured in code points, so a surrogate-pair character counts as 1; booleans,
    // nulls and objects get 0 but have no bound keywords to check.
    val measure = if t == "string" then SBigDecimal(v.asText.codePointCount(0, v.asText.length)) else if t == "array" then SBigDecimal(v.size) else if t == "number" || t == "integer" then SBigDecimal(v.decimalValue) else SBigDecimal(0)
    (if t == "string" then Seq("minLength" -> true, "maxLength" -> false) else if t == "array" then Seq("minItems" -> true, "maxItems" -> false) else if t == "number" || t == "integer" then Seq("minimum" -> true, "maximum" -> false) else Nil)
      .filter((k, _) => s.has(k)).foreach { (k, min) => val b = SBigDecimal(s.path(k).decimalValue); check(if min then measure >= b else measure <= b, path, s"violates $k") }

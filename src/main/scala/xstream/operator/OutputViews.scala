/*
 * Checks and resolves the output port declarations in an operator definition JSON. validate first
 * applies OperatorRole's output checks, then checks each port's name, View, optional view_from
 * selector and optional description, formats, schema and cardinality, failing through require.
 * resolve runs validate and then maps each port name to its View: the literal View, or for a
 * variant either the View of one named input or a string parameter's value or default, with None
 * when nothing concrete is found.
 */
package xstream.operator
import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters.*
object OutputViews:
  private def validName(s: String): Boolean = s.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}")
  /**
   * A concrete name starts with a lowercase letter and is not one of the reserved words, so
   * "items" passes while "variant" and "Items" fail.
   */
  def isConcrete(s: String): Boolean = s.matches("[a-z][a-z0-9_-]*") && !Set("auto", "variant", "variable")(s)
  /**
   * "variant" is allowed only as a placeholder that resolve later replaces with a concrete name.
   */
  def isDeclared(s: String): Boolean = s == "variant" || isConcrete(s)
  def validate(definition: JsonNode): Unit =
    val outputs = definition.path("outputs")
    OperatorRole.validateOutputs(OperatorRole.read(definition), outputs)
    outputs.fields().asScala.foreach: e =>
      require(validName(e.getKey), "invalid output port name")
      val d = e.getValue
      require(d.isObject, "invalid output port declaration")
      val v = d.path("view")
      require(v.isTextual && isDeclared(v.asText), "output View must name a concrete View or variant")
      // The selector must be an object with exactly one key, either "parameter" or "input", and is
      // only accepted on a variant port.
      Option(d.get("view_from")).foreach: selector =>
        require(v.asText == "variant" && selector.isObject && selector.size == 1 &&
          Set("parameter", "input")(selector.fieldNames.next), "view_from requires a variant View and one parameter/input selector")
        val key = selector.fieldNames.next
        val target = selector.path(key)
        require(target.isTextual && validName(target.asText), "invalid output View selector")
        if key == "input" then require(definition.path("inputs").has(target.asText), "output View references unknown input")
        else
          val p = definition.path("parameters").path("properties").path(target.asText)
          require(p.isObject && p.path("type").asText == "string", "output View parameter must declare a string parameter")
          // When an enum is present, every allowed value must be concrete, so any listed choice
          // can resolve.
          Option(p.get("enum")).foreach: a =>
            require(a.isArray && a.elements.asScala.forall(x => x.isTextual && isConcrete(x.asText)),
              "output View parameter enum must contain concrete View names")
      Option(d.get("description")).foreach(x => require(x.isTextual, "output description must be text"))
      Option(d.get("formats")).foreach(x => require(x.isArray && x.elements.asScala.forall(_.isTextual),
        "output formats must be a list of strings"))
      Option(d.get("schema")).foreach(x => require(x.isObject, "output schema must be an object"))
      // Cardinality is accepted only as "one" or "many", and only on a port whose View is "items".
      Option(d.get("cardinality")).foreach: x =>
        require(x.isTextual && Set("one", "many")(x.asText) && v.isTextual && v.asText == "items",
          "output cardinality requires an items View")
  def resolve(definition: JsonNode, params: JsonNode,
              inputs: Map[String, Set[String]]): Map[String, Option[String]] =
    validate(definition)
    definition.path("outputs").fields().asScala.map: e =>
      val d = e.getValue; val v = d.path("view"); val from = d.path("view_from")
      val selected =
        if v.asText != "variant" then Some(v.asText)
        else if from.has("input") then
          // Resolves only when the named input carries exactly one View and that View is concrete:
          // Set("table") gives Some("table"), while Set("table", "items") or a missing input gives
          // None.
          inputs.get(from.path("input").asText).filter(_.size == 1).map(_.head).filter(isConcrete)
        else if from.has("parameter") then
          val key = from.path("parameter").asText
          // A supplied parameter value takes precedence over the schema default; a non-text or
          // non-concrete value yields None rather than an error.
          Option(params.get(key)).orElse(Option(definition.path("parameters").path("properties").path(key).get("default")))
            .filter(x => x.isTextual && isConcrete(x.asText)).map(_.asText)
        else None
      selected.foreach(x => require(isConcrete(x), "invalid resolved output View"))
      e.getKey -> selected
    .toMap

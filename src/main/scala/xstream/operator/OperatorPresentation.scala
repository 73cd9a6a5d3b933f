/*
 * Checks operator metadata JSON and maps operator roles to display colours. validate rejects a
 * legacy category field, hands an optional categories array to validateCategories as required, and
 * demands an icon object holding only a path string. Every failed check throws
 * IllegalArgumentException through require.
 */
package xstream.operator

import scala.jdk.CollectionConverters.*

import com.fasterxml.jackson.databind.JsonNode

object OperatorPresentation:
  def roleColor(role: String): String = role match
    case "source" => "#16835d"
    case "sink" => "#bf7416"
    case "transform" => "#376ac7"
    case _ => throw IllegalArgumentException("invalid operator role")
  def validateCategories(n: JsonNode, required: Boolean): Unit =
    require(n != null && n.isArray && n.size <= 16 && (!required || n.size > 0), "categories must contain 1–16 labels")
    val labels = n.elements().asScala.toVector
    require(labels.forall(v => v.isTextual && v.asText.nonEmpty && v.asText == v.asText.trim && v.asText.length <= 80 && !v.asText.exists(Character.isISOControl)), "invalid category label")
    // Duplicates are compared case-insensitively under the root locale, so "Beta" and "beta"
    // together fail.
    require(labels.map(_.asText.toLowerCase(java.util.Locale.ROOT)).distinct.size == labels.size, "duplicate category labels")

  def validate(n: JsonNode): Unit =
    require(n != null && n.isObject, "operator metadata must be an object")
    require(!n.has("category"), "category was removed; repository administrators assign categories")
    if n.has("categories") then validateCategories(n.get("categories"), true)
    val icon = n.path("icon")
    require(icon.isObject && icon.fieldNames().asScala.toSet == Set("path"), "icon accepts only path; its color is determined by operator role")
    val path = icon.path("path")
    // The regex admits only SVG path command letters, digits, whitespace, signs, commas, dots and
    // exponents, starting with a move command, and at least one digit is required.
    require(path.isTextual && path.asText.length <= 2048 && path.asText.matches("[Mm][0-9\\s.,+eE\\-MmLlHhVvCcSsQqTtAaZz]+") && path.asText.exists(_.isDigit), "icon.path must be a 24x24 SVG path (maximum 2048 characters)")

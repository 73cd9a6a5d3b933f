/*
 * Unit tests for the YAML parser, the ${name} variable substitution and the Json field, number and
 * id checks in xstream.util.
 */
package xstream.util

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.yaml.snakeyaml.error.YAMLException

class DocumentsTest:
  @Test def duplicateYamlKeysAreRefused(): Unit =
    val error = assertThrows(classOf[YAMLException], () => YamlDocument.parse("a: 1\nb: 2\na: 3\n"))
    assertTrue(error.getMessage.contains("duplicate key a"), error.getMessage)
    // Size counts top-level keys, so the nested map under b counts as one.
    assertEquals(2, YamlDocument.parse("a: 1\nb: {c: x}\n").size)

  @Test def variablesAreSubstitutedAndUnknownOnesRefused(): Unit =
    val variables = YamlDocument.parse("file: a.csv\nlimit: 5\n")
    // Only the ${...} form is substituted. A bare $x is left as it is.
    assertEquals("uri: context:/d/a.csv\nlimit: 5 $x", WorkflowVariables.resolve("uri: context:/d/${file}\nlimit: ${limit} $x", variables))
    val error = assertThrows(classOf[IllegalArgumentException], () => WorkflowVariables.resolve("${missing}", variables))
    assertTrue(error.getMessage.contains("missing"))

  @Test def fieldsAndNumbersAreChecked(): Unit =
    val n = YamlDocument.parse("a: 1\nb: 2.5\nc: 300\n")
    Json.fields(n, Set("a"), Set("b", "c"))
    assertThrows(classOf[IllegalArgumentException], () => Json.fields(n, Set("a"), Set("b")))
    assertThrows(classOf[IllegalArgumentException], () => Json.fields(n, Set("a", "d"), Set("b", "c")))
    assertThrows(classOf[IllegalArgumentException], () => Json.fields(Json.mapper.createArrayNode(), Set.empty))
    // Bounds are inclusive: 300 passes with a maximum of 300, and with 299 it fails with an error
    // naming the field.
    assertEquals(300L, Json.number(n, "c", 1, 300))
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => Json.number(n, "c", 1, 299)).getMessage.contains("c"))
    // 2.5 is refused because it is not a whole number.
    assertThrows(classOf[IllegalArgumentException], () => Json.number(n, "b", 0, 10))
    assertThrows(classOf[IllegalArgumentException], () => Json.id("../x"))

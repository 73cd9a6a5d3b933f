/*
 * Turns an operator's JSON output declaration into per-port contracts and checks inference results
 * against them. ports resolves each declared output's View through OutputViews and reads its
 * formats, Arrow schema and cardinality. bind stores those contracts on a ResolvedOperator and its
 * program. validate binds with pending Views allowed, compares each inferred port with its
 * contract, and fills in what the declaration fixes.
 */
package xstream.operator.inference

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.types.pojo.Schema
import xstream.execution._
import xstream.operator._

object OperatorOutputContracts {

  def ports(
      declaration: JsonNode,
      params: JsonNode,
      inputs: Map[String, Set[String]],
      allowPending: Boolean = false,
      availableViews: Set[String] = Set.empty
   ): Map[String, PortContract] = {
    import scala.jdk.CollectionConverters._
    OutputViews.resolve(declaration, params, inputs).map{ case (port, view) =>
      // Jackson's path gives a missing node for an absent key, so a port with no formats entry
      // yields an empty format set.
      val d = declaration.path("outputs").path(port)
      // An unresolved port is only acceptable for a free variant View when views are available
      require(
        allowPending ||
        view.nonEmpty ||
        (d.path("view").asText() == "variant" &&
        !d.has("view_from") &&
        availableViews.nonEmpty),
        s"output View prerequisites unavailable for port $port"
      )
      // A resolved or pending port keeps its own View set, which is empty when pending. A free
      // variant port may take any available View instead.
      val views =
        if (allowPending || view.nonEmpty) view.toSet
        else availableViews
      // get returns null for an absent field, which Option turns into None.
      port -> PortContract(
        views,
        d.path("formats").elements.asScala.map(_.asText).toSet,
        Option(d.get("schema")).map(s => Schema.fromJSON(s.toString)),
        Option(d.get("cardinality")).map(_.asText)
    )}
  }

  def bind(
      op: ResolvedOperator,
      params: JsonNode,
      inputs: Map[String, Set[String]],
      allowPending: Boolean = false,
      availableViews: Set[String] = Set.empty
  ): ResolvedOperator =
    // An operator without a declaration is returned unchanged.
    op.declaration.map{ d =>
      val outputs = ports(d, params, inputs, allowPending, availableViews)
      op.copy(
        outputs = outputs,
        program = op.program.map(_.copy(outputs = outputs.view.mapValues(_.representations).toMap))
      )
    }.getOrElse(op)

  def validate(
      op: ResolvedOperator,
      params: JsonNode,
      inputs: Map[String, StreamDescriptor],
      result: InferenceResult
  ): InferenceResult = {
    // Pending Views are allowed here, so a variant port may stay open for inference to decide.
    val bound = bind(
      op, params,
      inputs.view.mapValues(_.representations).toMap,
      allowPending = true
    )
    // Port sets must match exactly, so an extra or a missing inferred port fails.
    require(
      result.outputs.keySet == bound.outputs.keySet,
      "inferred output ports do not match operator declaration"
    )
    result.copy(outputs = result.outputs.map{ case (port, d) =>
      val expected = bound.outputs(port)
      require(expected.representations.size <= 1, "output View must resolve to one type")
      require(
        d.representations.size <= 1 && d.representations.forall(OutputViews.isConcrete),
        "inference must return a concrete View or leave a variant View unresolved"
      )
      // An empty side counts as unconstrained: declared {V} with inferred {} passes, while
      // inferred {W} fails.
      require(
        expected.representations.isEmpty ||
        d.representations.isEmpty ||
        d.representations == expected.representations,
        s"inferred output View does not match declaration on $port"
      )
      // Inferred formats must lie within the declared ones, so inferred {csv} against declared
      // {csv, parquet} passes.
      require(
        d.formats.isEmpty ||
        expected.formats.isEmpty ||
        d.formats.subsetOf(expected.formats),
        s"inferred output format does not match declaration on $port"
      )
      expected.schema.foreach{ a =>
        d.schema.foreach{ b =>
          require(a == b, s"inferred output schema does not match declaration on $port")
        }
      }
      d.structure.foreach{ s =>
        require(
          s.path("view").asText ==
          (if (expected.representations.nonEmpty) expected.representations.head
           else d.representations.headOption.getOrElse("")),
          s"inferred structure View does not match declaration on $port"
        )
      }
      // A declared cardinality needs an inferred structure carrying the same value, so a result
      // with no structure fails.
      expected.cardinality.foreach{ c =>
        require(
          d.structure.exists(_.path("cardinality").asText == c),
          s"inferred output cardinality does not match declaration on $port"
        )
      }
      // The declared View overrides the inferred one, and a missing inferred schema falls back to
      // the declared schema.
      port -> d.copy(
        representations =
          if (expected.representations.nonEmpty) expected.representations
          else d.representations,
        schema = d.schema.orElse(expected.schema)
      )
    })
  }
}

/*
 * Checks that the operator environment provides the stream endpoints a job plan needs. Catalog
 * read is required when a step uses the item source, and client receive is required for the client
 * sink, with the `check` callback run before each requirement.
 */
package xstream.engine

import xstream.operator.StreamEndpoint
import xstream.operator.inference.{OperatorEnvironment, OperatorLibrary}

object RepositoryEndpoints:
  def source(config: OperatorEnvironment, reference: String = Jobs.ItemSource): Unit =
    OperatorLibrary.requireStreamEndpoint(config, reference, StreamEndpoint.CatalogRead)

  def validate(
      config: OperatorEnvironment,
      plan: JobPlan,
      check: () => Unit = () => ()
  ): Unit =
    if plan.steps.exists(_.operator == Jobs.ItemSource) then
      check()
      source(config)
    if plan.requiredOperators.contains(Jobs.ClientSink) || plan.outputs.nonEmpty then
      check()
      OperatorLibrary.requireStreamEndpoint(config, Jobs.ClientSink, StreamEndpoint.ClientReceive)

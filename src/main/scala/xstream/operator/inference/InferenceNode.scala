package xstream.operator.inference

/** Inference node. Inputs map logical port to upstream (step id, output name). */
final case class InferenceNode[A](id: String, inputs: Map[String, (String, String)], value: A)

/*
 * Checks stream headers against an operator's declared ports and controls a stream job's
 * cancellation, timeout and resource cleanup. OperatorPorts.read turns an operator's JSON port
 * mapping into PortContract values. A variant port is widened to the available views when any are
 * given. Each contract's accept then checks one incoming header's representation, format, records
 * schema and item cardinality. StreamCancel keeps one first-wins failure, which checkState and
 * active rethrow; recording it closes the registered resources, newest first.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.types.pojo.Schema
import xstream.data.{DataViewSupports, ArrowStreamMetadata, PluginEnvironment}
import xstream.operator.OutputViews
import java.util.Base64
import java.util.concurrent.CancellationException
import scala.jdk.CollectionConverters.*

/** Operator port constraint. */
case class PortContract(representations:Set[String],formats:Set[String],schema:Option[Schema],cardinality:Option[String]=None) {
  def accept(h:JsonNode):Unit={
    val repr=h.path("representation").asText()
    // A contract with a cardinality accepts only items headers whose structure.cardinality equals
    // it, e.g. "many".
    cardinality.foreach(c=>require(repr=="items"&&h.path("structure").path("cardinality").asText()==c,"Item cardinality mismatch"))
    // A contract listing "variant" accepts any concrete representation.
    require(OutputViews.isConcrete(repr)&&(representations(repr)||representations("variant")),"unsupported port representation")
    // An empty format set accepts every format.
    require(formats.isEmpty||formats(h.path("format").asText()),"unsupported port format")
    if repr=="records" then
      // The header carries the Arrow schema as Base64 of a serialized schema message. It is
      // compared to the declared schema only through ArrowStreamMetadata.logical forms.
      val actual=Schema.deserializeMessage(java.nio.ByteBuffer.wrap(Base64.getDecoder.decode(h.path("schema").asText)))
      schema.foreach(s=>require(ArrowStreamMetadata.logical(s)==ArrowStreamMetadata.logical(actual),"operator port schema mismatch"))
    else if repr!="bytes" then require(h.path("structure").isObject&&h.path("structure").path("view").asText==repr,"scientific stream needs a structure descriptor")
  }
}
object OperatorPorts{
 /**
  * bytes and records are always available, and each plugin data view adds its kind name.
  */
 def representations(plugins:PluginEnvironment)=Set("bytes","records")++DataViewSupports.all(plugins).map(_.kind.name)
 def read(n:JsonNode,availableViews:Set[String]=Set.empty)=
  require(n.isObject,"operator must declare a port mapping")
  // Port names are 1 to 128 characters and start with a letter or underscore. Each port lists
  // exactly one representation, and cardinality ("one" or "many") is allowed only on an items
  // port.
  n.fields.asScala.map(e=>
    require(e.getKey.matches("[A-Za-z_][A-Za-z0-9_-]{0,127}"),"invalid operator port")
    val v=e.getValue
    require(v.isObject&&v.fieldNames.asScala.toSet.subsetOf(Set("representations","formats","schema","cardinality")),"invalid port settings")
    require(v.path("representations").isArray&&v.path("formats").isArray,"port representations/formats must be lists")
    val repr=v.path("representations").elements.asScala.map(_.asText).toSet
    require(v.path("representations").size==1&&v.path("representations").get(0).isTextual&&repr.size==1&&repr.forall(OutputViews.isDeclared),"input port must declare one concrete View or variant")
    val cardinality=Option(v.get("cardinality")).map{c=>require(c.isTextual&&Set("one","many")(c.asText)&&repr==Set("items"),"cardinality requires an items-only port and one or many");c.asText}
    e.getKey->PortContract(if repr==Set("variant")&&availableViews.nonEmpty then availableViews else repr,v.path("formats").elements.asScala.map(_.asText).toSet,Option(v.get("schema")).map(s=>Schema.fromJSON(s.toString)),cardinality)).toMap
}
/** Cooperative cancellation with a pausable timeout; registered resources are closed on the first failure. */
final class StreamCancel(check:()=>Boolean=()=>false,timeoutSeconds:Long=1800L) extends AutoCloseable{
 private val failure=java.util.concurrent.atomic.AtomicReference[Throwable]()
 private val resources=java.util.concurrent.ConcurrentLinkedDeque[AutoCloseable]()
 /**
  * The deadline is held in System.nanoTime units.
  */
 @volatile private var deadline=System.nanoTime+java.util.concurrent.TimeUnit.SECONDS.toNanos(timeoutSeconds)
 @volatile private var suspended=false
 /**
  * Holds the time left when the timeout was paused. It is read and written only under the monitor.
  */
 private var suspendedNanos=0L
 def pauseTimeout():Unit=synchronized{checkState();if !suspended then{suspendedNanos=math.max(0L,deadline-System.nanoTime);suspended=true}}
 def resumeTimeout():Unit=synchronized{if suspended then{deadline=System.nanoTime+suspendedNanos;suspended=false};checkState()}
 def restartTimeout(seconds:Long):Unit=synchronized{checkState();require(seconds>0);deadline=System.nanoTime+java.util.concurrent.TimeUnit.SECONDS.toNanos(seconds);suspended=false}
 /**
  * Rounds up to whole seconds. With 1.5 s left, (1.5e9+1e9-1)/1e9 gives 2. An expired deadline
  * still reports 1.
  */
 def remainingSeconds=synchronized{math.max(1L,((if suspended then suspendedNanos else deadline-System.nanoTime)+java.util.concurrent.TimeUnit.SECONDS.toNanos(1)-1)/java.util.concurrent.TimeUnit.SECONDS.toNanos(1))}
 def checkState():Unit=
  Option(failure.get).foreach(t=>throw t)
  if check() then fail(new CancellationException("stream cancelled"))
  if !suspended&&System.nanoTime>deadline then fail(new java.util.concurrent.TimeoutException("job timed out"))
  // Reads the failure again, so the recorded cause is thrown even when another thread won the race
  // to fail.
  Option(failure.get).foreach(t=>throw t)
 /** Like checkState, but also treats thread interruption as cancellation. */
 def active():Unit=
  Option(failure.get).foreach(t=>throw t)
  if Thread.currentThread.isInterrupted then fail(new CancellationException("stream cancelled"))
  checkState()
 /**
  * A resource added after a failure is closed at once, and close errors are ignored.
  */
 def add[T<:AutoCloseable](r:T):T={resources.push(r);if failure.get!=null then try r.close() catch{case _:Throwable=>()};r}
 def cause(t:Throwable)=Option(failure.get).getOrElse(t)
 /**
  * compareAndSet keeps only the first cause and closes resources only once, on that first failure.
  */
 def fail(t:Throwable):Unit=if failure.compareAndSet(null,t) then closeResources()
 private def closeResources()=resources.iterator.asScala.foreach(r=>try r.close() catch{case _:Throwable=>()})
 /**
  * Makes its own closing pass even when an earlier failure already recorded a different cause.
  */
 def close():Unit={fail(new CancellationException("stream closed"));closeResources()}
}

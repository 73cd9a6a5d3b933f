/*
 * Builds a `FlightClient` over a TLS Netty gRPC channel to the canonicalized origin. Trust comes
 * from a pinned `Tls` trust manager when `pin` is set, otherwise from the CA file. When a
 * certificate, key and CA are all given, a further `Tls` trust manager then takes over. The client
 * identity comes from the cert and key pair. Every call gets a bearer token read at call start
 * and, optionally, a traffic tracer keyed by origin and full method name.
 */
package xstream.connector.dacp.wire

import java.net.URI
import java.nio.file.Path

import org.apache.arrow.memory.BufferAllocator

import io.grpc._
import io.grpc.ForwardingClientCall.SimpleForwardingClientCall
import io.grpc.netty.{GrpcSslContexts, NettyChannelBuilder}
import io.netty.handler.ssl.{SslContextBuilder, SslProvider}
import org.apache.arrow.flight.{FlightClient, FlightGrpcUtils}

object ClientTransport:
  def open(
      allocator: BufferAllocator,
      origin: String,
      ca: Option[Path],
      cert: Option[Path],
      key: Option[Path],
      token: () => Option[String],
      pin: Option[String] = None,
      observed: String => Unit = _ => (),
      traffic: Option[FlightTraffic] = None
  ): FlightClient =
    val canonical = RemoteOrigin.canonical(origin)
    val u = new URI(canonical)
    // Both or neither, so `key.get` always has a value wherever `cert` is defined.
    require(cert.isDefined == key.isDefined, "client certificate and key must be provided together")
    val ssl = GrpcSslContexts.configure(SslContextBuilder.forClient(), SslProvider.JDK)
    if pin.nonEmpty then
      require(ca.nonEmpty && cert.nonEmpty, "pinned service connections require CA and identity")
      ssl.trustManager(Tls(cert.get, key.get, ca.get).trustManager(pin, observed))
    else ca.foreach(p => ssl.trustManager(p.toFile))
    cert.foreach(p => ssl.keyManager(p.toFile, key.get.toFile))
    // Attaches the bearer token and, if given, the traffic tracer to every call.
    val interceptor = new ClientInterceptor:
      def interceptCall[A, B](
          method: MethodDescriptor[A, B],
          options: CallOptions,
          next: Channel
      ): ClientCall[A, B] =
        new SimpleForwardingClientCall[A, B](
          next.newCall(
            method,
            traffic.map(t => options.withStreamTracerFactory(t.factory(canonical, method.getFullMethodName))).getOrElse(options)
          )
        ):
          override def start(listener: ClientCall.Listener[B], headers: Metadata): Unit =
            // `token()` is evaluated on each call start, so a refreshed token applies to later
            // calls; None sends no header.
            token().foreach(v => headers.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER), s"Bearer $v"))
            super.start(listener, headers)
    if pin.isEmpty && cert.nonEmpty && ca.nonEmpty then ssl.trustManager(Tls(cert.get, key.get, ca.get).trustManager(None, observed))
    val channel = NettyChannelBuilder
      .forAddress(u.getHost, u.getPort)
      .sslContext(ssl.build())
      .maxInboundMessageSize(9 * 1024 * 1024)
      .intercept(interceptor)
      .build()
    FlightGrpcUtils.createFlightClient(allocator, channel)

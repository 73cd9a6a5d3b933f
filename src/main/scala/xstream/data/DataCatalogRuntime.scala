/*
 * Shares one DataCatalog across the JVM: each bind takes a lease, and closing the last lease
 * unbinds and closes that catalog.
 */
package xstream.data

/** Reference-counted, process-wide catalog binding. */
object DataCatalogRuntime:
  private var current: DataCatalog = null
  private var leases = 0

  def catalog: DataCatalog = synchronized:
    require(current != null, "DataCatalog has not been initialized")
    current

  def bind(value: DataCatalog): AutoCloseable = synchronized:
    require(value != null, "DataCatalog required")
    // Binding the same instance again only adds a lease; a different instance fails.
    require(
      current == null || (current eq value),
      "This JVM already has a different DataCatalog"
    )
    current = value
    leases += 1
    new AutoCloseable:
      private var closed = false

      override def close(): Unit =
        DataCatalogRuntime.synchronized:
          // Repeated close on one handle releases its lease once.
          if !closed then
            closed = true
            leases -= 1
            if leases == 0 then
              val old = current
              current = null
              old.close()

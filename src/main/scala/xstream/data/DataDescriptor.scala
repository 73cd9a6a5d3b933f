/*
 * Marker that ties a stream description to its chunk type K.
 */
package xstream.data

trait DataDescriptor[K]

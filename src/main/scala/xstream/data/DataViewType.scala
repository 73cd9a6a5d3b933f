/*
 * Named key for a view kind; S fixes the selection type its views accept.
 */
package xstream.data

class DataViewType[S](val name: String)

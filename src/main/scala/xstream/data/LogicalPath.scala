/*
 * validate returns its input or throws IllegalArgumentException, and parent drops the last
 * segment.
 */
package xstream.data

/** Validation and navigation for absolute, slash-separated logical paths. */
object LogicalPath:
  def validate(path: String): String =
    require(
      path.startsWith("/") && !path.contains("\\") && !path.exists(_.isControl),
      "expected absolute logical path")
    // The -1 limit keeps trailing empty segments, so "/a/" and "/a//b" are rejected.
    require(
      path == "/" || path
        .substring(1)
        .split("/", -1)
        .forall(p => p.nonEmpty && p != "." && p != ".."),
      "invalid logical path")
    path

  def parent(path: String): String =
    val i = path.lastIndexOf('/')
    // For example, "/a" gives "/" and "/a/b" gives "/a".
    if i <= 0 then "/" else path.take(i)

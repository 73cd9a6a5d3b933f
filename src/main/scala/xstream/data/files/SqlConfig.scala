/*
 * Builds JDBC connection settings from a source definition and turns them back into one. The read
 * step checks the provider and rejects unknown keys, resolves credentials, and uses the batch size
 * when no fetch size is given. The constructor checks the URL prefix, positive limits and table
 * names, and toString hides every field.
 */
package xstream.data.files

import java.util as ju
import scala.jdk.CollectionConverters.*
import xstream.data.SourceDefinition

case class SqlConfig(
    url: String,
    user: Option[String] = None,
    password: Option[String] = None,
    schema: Option[String] = None,
    tables: Option[Seq[String]] = None,
    fetchSize: Int = 1024,
    queryTimeoutSeconds: Int = 60
):
    require(
      url.startsWith("jdbc:"),
      "SQL dataset URL must be JDBC"
    )
    require(fetchSize > 0 && queryTimeoutSeconds > 0)
    require(
      tables.forall(_.forall(SqlConfig.validName)),
      "invalid SQL table name"
    )
    override def toString: String = "SqlConfig(<redacted>)"

object SqlConfig:
    def read(source: SourceDefinition, batchSize: Int): SqlConfig =
        require(source.provider == "jdbc", "connection requires jdbc source")
        val s = source.settings
        require(
          s.keySet.subsetOf(
            Set(
              "url",
              "user",
              "password",
              "user_env",
              "password_env",
              "schema",
              "tables",
              "fetch_size",
              "query_timeout_seconds"
            )
          ),
          "unknown JDBC source setting"
        )
        def text(k: String): Option[String] = s.get(k).map(_.toString)
        // A "<k>_env" setting names an environment variable and takes precedence over the plain value
        def secret(k: String): Option[String] =
            // If a named variable is unset, the read fails rather than falling back to the plain
            // value.
            text(s"${k}_env").map(e =>
                sys.env.getOrElse(e, throw new IllegalArgumentException("missing credential environment variable"))
            ).orElse(text(k))
        require(text("url").isDefined, "jdbc source requires url")
        // The tables entry is read as a Java list of strings. A non-numeric fetch_size or
        // query_timeout_seconds throws when parsed.
        SqlConfig(
          text("url").get,
          secret("user"),
          secret("password"),
          text("schema"),
          s.get("tables").map(_.asInstanceOf[ju.List[String]].asScala.toSeq),
          text("fetch_size").map(_.toInt).getOrElse(batchSize),
          text("query_timeout_seconds").map(_.toInt).getOrElse(60)
        )

    /**
     * Writes resolved user and password values rather than _env names, and omits empty options.
     */
    def source(c: SqlConfig): SourceDefinition =
        SourceDefinition(
          "jdbc",
          Map[String, AnyRef]("url" -> c.url, "fetch_size" -> Int.box(c.fetchSize), "query_timeout_seconds" -> Int.box(c.queryTimeoutSeconds)) ++
              c.user.map("user" -> _) ++ c.password.map("password" -> _) ++ c.schema.map("schema" -> _) ++
              c.tables.map(v => "tables" -> v.asJava)
        )

    /**
     * For example, "orders" passes, while "a/b", ".." and "" fail.
     */
    def validName(s: String): Boolean =
        s.nonEmpty && !s.contains("/") && !s.contains("\\") && s != "." && s != ".." &&
            !s.exists(_.isControl)

/*
 * Streams a dataset folder's entries to an Arrow consumer as item-reference rows, one single-row
 * batch per child, and walks subfolders depth-first when recursion is selected. One vector root is
 * reused for every batch. It is cleared and reallocated before each row and closed when the walk
 * ends or fails.
 */
package xstream.data.files

import org.apache.arrow.vector.*
import xstream.data.*

private[data] object FolderItems:
    def consume(
        access: DatasetAccess,
        path: String,
        selection: ItemsSelection,
        context: StreamContext,
        out: ArrowConsumer,
        plugins: PluginEnvironment
    ): Unit =
        require(
          selection.mode == "auto" || selection.mode == "folder",
          "items source kind does not match selected resource"
        )
        require(selection.uriColumn == "uri", "uri_column only applies to CSV manifests")
        val root = VectorSchemaRoot.create(ItemReferences.schema, context.allocator)
        try
            context.check()
            out.start(ItemReferences.schema, null)
            def visit(folder: String, depth: Int): Unit =
                // Depth counts from zero at the starting folder, so up to 129 nested levels are
                // visited before the walk fails.
                require(depth <= 128, "items directory nesting exceeds 128")
                for child <- access.list(folder) do
                    context.check()
                    root.clear()
                    root.allocateNew()
                    ItemReferences.write(root, 0, ItemReferences.fromItem(child, plugins.views(child)))
                    root.setRowCount(1)
                    out.accept(ArrowBatch(root))
                    if selection.recursive && child.kind == "folder" then visit(child.path, depth + 1)
            visit(path, 0)
        finally
            root.close()

/*
 * Serves the configuration to queryOrNull and other readers as a read-only cursor with one row.
 * Each query calls Config.read again, so the row reflects the current prefs, including any
 * migration done during the read. The uri, projection, selection and sort arguments are ignored.
 * Insert, update and delete change nothing and report no rows.
 */
package io.github.ixvilia.holesquare

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Read-only mirror of [Config]: every query returns a single row with the
 * current selection, its size/offset params and the SVG (truncated to
 * [Config.MAX_SVG_CHARS]). All writes are ignored.
 */
class ConfigProvider : ContentProvider() {

    /**
     * Nothing to set up here, because prefs are opened on each query.
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = arrayOf(
            Config.COL_SELECTION,
            Config.COL_SIZE,
            Config.COL_OFFSET_X,
            Config.COL_OFFSET_Y,
            Config.COL_SVG,
        )
        // Without a context the cursor has its columns but no rows, so queryOrNull's moveToFirst
        // fails and it returns null.
        val ctx = context ?: return MatrixCursor(columns)
        val config = Config.read(ctx)
        return MatrixCursor(columns).apply {
            // Values must follow the order of columns above; the SVG is cut to MAX_SVG_CHARS here
            // as well.
            addRow(
                arrayOf<Any?>(
                    config.selection,
                    config.sizePx,
                    config.offsetXPx,
                    config.offsetYPx,
                    config.svg.take(Config.MAX_SVG_CHARS),
                ),
            )
        }
    }

    /**
     * Single-item MIME type built from the shared authority.
     */
    override fun getType(uri: Uri): String =
        "vnd.android.cursor.item/vnd.$AUTHORITY.config"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
    ): Int = 0

    private companion object {
        const val AUTHORITY = Config.AUTHORITY
    }
}

/*
 * Stores the hole-shape selection, the size and offsets for each builtin shape, and a list of
 * custom SVG shapes in one private SharedPreferences file, and exposes them to other readers
 * through a content URI. read builds a HoleConfig from prefs and migrates an older single-SVG
 * selection as it reads. write saves a HoleConfig and then notifies observers of URI. queryOrNull
 * is the reading side: it takes the one-row cursor that ConfigProvider builds from read and
 * rebuilds a smaller HoleConfig holding only the selected shape's params. Size and offset values
 * are clamped through HoleConfig on every read and write path.
 */
package io.github.ixvilia.holesquare

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** Single source of truth for the hole-shape selection (SharedPreferences). */
object Config {
    /**
     * URI and ConfigProvider.getType are both built from this value.
     */
    const val AUTHORITY = "io.github.ixvilia.holesquare.config"
    const val PREFS_NAME = "config"

    /** Currently selected shape id (builtin HoleShape id or custom-shape id). */
    const val KEY_SELECTION = "shape"

    /**
     * Pre-multi-shape custom SVG pref (flat, no suffix), only read for
     * one-time migration.
     */
    private const val KEY_LEGACY_SVG = "svg"

    /**
     * Cursor column names shared by ConfigProvider, which fills the row, and queryOrNull, which
     * reads it; some equal pref key strings, but these name cursor columns, not prefs.
     */
    const val COL_SELECTION = "shape"
    const val COL_SIZE = "size_px"
    const val COL_OFFSET_X = "offset_x"
    const val COL_OFFSET_Y = "offset_y"
    const val COL_SVG = "svg"

    /** User-defined custom shapes, JSON-encoded list of {id,name,svg,size,ox,oy}. */
    const val KEY_CUSTOMS = "customs"
    /**
     * Upper bound on SVG length, applied when encoding, decoding, migrating and filling the
     * provider row, so every SVG stored or served by this code is at most 131,072 characters.
     */
    const val MAX_SVG_CHARS: Int = 131_072

    /**
     * Selection value left by the older single-custom-shape format; read treats it as a trigger
     * for migration rather than as a shape id.
     */
    private const val LEGACY_CUSTOM_VALUE = "custom"

    val URI: Uri = Uri.parse("content://$AUTHORITY/config")

    /** Per-builtin, per-property pref keys. */
    private fun sizeKey(shape: HoleShape) = "${COL_SIZE}_${shape.id}"
    /**
     * Each builtin gets three keys made of column name, underscore and shape id; for a shape id
     * "abc" they are size_px_abc, offset_x_abc and offset_y_abc.
     */
    private fun offsetXKey(shape: HoleShape) = "${COL_OFFSET_X}_${shape.id}"
    private fun offsetYKey(shape: HoleShape) = "${COL_OFFSET_Y}_${shape.id}"

    /**
     * Reads the config through [URI]; returns null when the provider is
     * unreachable, empty or any read fails.
     */
    fun queryOrNull(context: Context): HoleConfig? = try {
        // A null cursor falls through ?.use to null; any thrown error, such as a missing column or
        // a null selection alongside an SVG, is caught below and also gives null.
        context.contentResolver.query(URI, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val selection = cursor.getString(cursor.getColumnIndexOrThrow(COL_SELECTION))
                val svg = cursor.getString(cursor.getColumnIndexOrThrow(COL_SVG)) ?: ""
                val params = ShapeParams(
                    HoleConfig.clampSize(cursor.getInt(cursor.getColumnIndexOrThrow(COL_SIZE))),
                    HoleConfig.clampOffset(cursor.getInt(cursor.getColumnIndexOrThrow(COL_OFFSET_X))),
                    HoleConfig.clampOffset(cursor.getInt(cursor.getColumnIndexOrThrow(COL_OFFSET_Y))),
                )
                if (svg.isNotEmpty()) {
                    // A non-empty SVG means the selection is a custom shape.
                    val id = selection!!
                    // The row carries no display name, so the id serves as the name; the result
                    // holds this one custom and no builtin params.
                    HoleConfig(
                        selection = id,
                        customs = listOf(CustomShape(id, id, svg, params)),
                    )
                } else {
                    // The builtin branch keeps params only for the shape that HoleShape.fromId
                    // returns for the selection.
                    val shape = HoleShape.fromId(selection)
                    HoleConfig(
                        selection = shape.id,
                        builtinParams = mapOf(shape to params),
                    )
                }
            } else {
                null
            }
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Builds a full HoleConfig with clamped params for every HoleShape entry, using stored values
     * or defaultParamsFor, plus the decoded customs and a checked selection. Legacy migration is
     * tried first, then validation, with HoleShape.DEFAULT as the last fallback.
     */
    fun read(context: Context): HoleConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val builtins = buildMap {
            HoleShape.entries.forEach { shape ->
                val fallback = HoleConfig.defaultParamsFor(shape)
                put(
                    shape,
                    ShapeParams(
                        HoleConfig.clampSize(prefs.getInt(sizeKey(shape), fallback.sizePx)),
                        HoleConfig.clampOffset(prefs.getInt(offsetXKey(shape), fallback.offsetXPx)),
                        HoleConfig.clampOffset(prefs.getInt(offsetYKey(shape), fallback.offsetYPx)),
                    ),
                )
            }
        }
        // Missing, blank or malformed JSON yields an empty list instead of an error.
        val customs = decodeCustoms(prefs.getString(KEY_CUSTOMS, null))

        var selection = prefs.getString(KEY_SELECTION, null)
        if (selection == LEGACY_CUSTOM_VALUE) {
            // Migrate the pre-multi-shape "custom" selection into a real CustomShape
            // built from the legacy SVG pref, so no existing install loses its
            // configured shape on upgrade.
            val legacySvg = prefs.getString(KEY_LEGACY_SVG, null).orEmpty()
            // The migrated shape gets a new id, a fixed name and default params; nothing is
            // written here, so the legacy prefs stay in place until write removes KEY_LEGACY_SVG.
            if (legacySvg.isNotBlank()) {
                val migrated = CustomShape(
                    id = newId(),
                    name = "自定义 1",
                    svg = legacySvg.take(MAX_SVG_CHARS),
                    params = HoleConfig.defaultParams(),
                )
                // Returns early with the migrated shape selected and appended after any decoded
                // customs.
                return HoleConfig(migrated.id, builtins, customs + migrated)
            }
            // A legacy selection with a blank SVG has nothing to migrate, so the default builtin
            // is used.
            selection = HoleShape.DEFAULT.id
        }

        // A selection is kept only if it names a builtin or an existing custom id; for example,
        // the id of a deleted custom falls back to HoleShape.DEFAULT.
        val valid = selection != null &&
            (HoleShape.fromIdOrNull(selection) != null || customs.any { it.id == selection })
        return HoleConfig(
            selection = if (valid) selection!! else HoleShape.DEFAULT.id,
            builtinParams = builtins,
            customs = customs,
        )
    }

    /**
     * Writes the selection, params for every builtin (defaults for entries missing from the map)
     * and the encoded customs in one editor, and drops the legacy SVG key so that read has no
     * legacy SVG left to migrate.
     */
    fun write(context: Context, config: HoleConfig) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(KEY_SELECTION, config.selection)
        HoleShape.entries.forEach { shape ->
            val p = config.builtinParams[shape] ?: HoleConfig.defaultParamsFor(shape)
            editor.putInt(sizeKey(shape), HoleConfig.clampSize(p.sizePx))
            editor.putInt(offsetXKey(shape), HoleConfig.clampOffset(p.offsetXPx))
            editor.putInt(offsetYKey(shape), HoleConfig.clampOffset(p.offsetYPx))
        }
        editor.putString(KEY_CUSTOMS, encodeCustoms(config.customs))
        editor.remove(KEY_LEGACY_SVG)
        // apply updates the in-memory prefs at once and writes to disk asynchronously, so a
        // following read of these prefs in this process sees the new values.
        editor.apply()
        // Runs after the edit so that observers of URI re-query and get the new values.
        context.contentResolver.notifyChange(URI, null)
    }

    /**
     * Made of "c", then the current millis in base 36, then a random number from 0 to 999, joined
     * with no separator.
     */
    fun newId(): String = "c" + System.currentTimeMillis().toString(36) + (0..999).random()

    /**
     * Each custom becomes an object with keys id, name, svg, size, ox and oy, the same keys
     * decodeCustoms reads; values are truncated and clamped again here.
     */
    private fun encodeCustoms(customs: List<CustomShape>): String {
        val array = JSONArray()
        for (c in customs) {
            array.put(
                JSONObject().apply {
                    put("id", c.id)
                    put("name", c.name)
                    put("svg", c.svg.take(MAX_SVG_CHARS))
                    put("size", HoleConfig.clampSize(c.params.sizePx))
                    put("ox", HoleConfig.clampOffset(c.params.offsetXPx))
                    put("oy", HoleConfig.clampOffset(c.params.offsetYPx))
                },
            )
        }
        return array.toString()
    }

    /**
     * If the whole parse fails, runCatching returns an empty list. Entries that are not objects or
     * have a blank id are skipped, a blank name gets a fixed placeholder, and missing size, ox and
     * oy fall back to 139, 0 and 2 before clamping.
     */
    private fun decodeCustoms(json: String?): List<CustomShape> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    val o = array.optJSONObject(i) ?: continue
                    val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                    val name = o.optString("name").ifBlank { "未命名" }
                    val svg = o.optString("svg").take(MAX_SVG_CHARS)
                    add(
                        CustomShape(
                            id = id,
                            name = name,
                            svg = svg,
                            params = ShapeParams(
                                HoleConfig.clampSize(o.optInt("size", HoleConfig.CUSTOM_DEFAULT_SIZE_PX)),
                                HoleConfig.clampOffset(o.optInt("ox", HoleConfig.DEFAULT_OFFSET_X_PX)),
                                HoleConfig.clampOffset(o.optInt("oy", HoleConfig.DEFAULT_OFFSET_Y_PX)),
                            ),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}

package io.github.ixvilia.holesquare

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import org.xmlpull.v1.XmlPullParser
import kotlin.math.max
import kotlin.math.sqrt

/**
 * `<linearGradient>` / `<radialGradient>` handling. A definition is parsed into a [Def]
 * keyed by id, then resolved into a [Shader] placed against the shape's bounds.
 */
object SvgGradient {

    const val TAG_LINEAR = "lineargradient"
    const val TAG_RADIAL = "radialgradient"
    const val TAG_STOP = "stop"

    /** A single `<stop>`: a colour and where along the gradient (0..1) it sits. */
    data class Stop(val offset: Float, val color: Int)

    /** Raw parsed gradient definition, prior to inheritance resolution. */
    class Def(
        val radial: Boolean,
        val attrs: Map<String, String>,
        val stops: MutableList<Stop> = mutableListOf(),
        var href: String? = null,
    )

    /** Collect the XML attributes and inline `style` declarations of the current tag into one map. */
    fun attrMap(parser: XmlPullParser): Map<String, String> {
        val map = HashMap<String, String>()
        for (i in 0 until parser.attributeCount) {
            map[parser.getAttributeName(i).lowercase()] = parser.getAttributeValue(i)
        }
        parser.getAttributeValue(null, "style")?.split(';')?.forEach { decl ->
            val colon = decl.indexOf(':')
            if (colon > 0) {
                map[decl.substring(0, colon).trim().lowercase()] = decl.substring(colon + 1).trim()
            }
        }
        return map
    }

    /** Parse one `<stop>` element at the parser's current position. */
    fun readStop(parser: XmlPullParser): Stop {
        val attrs = attrMap(parser)
        val offset = parseOffset(attrs["offset"])
        val rgb = parseStopColor(attrs["stop-color"])
        val opacity = attrs["stop-opacity"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f
        return Stop(offset, withAlpha(rgb, opacity))
    }

    /** Parse a stop offset, which is a number between 0 and 1 or a percentage. */
    private fun parseOffset(raw: String?): Float {
        if (raw == null) return 0f
        val v = raw.trim()
        return if (v.endsWith("%")) ((v.dropLast(1).toFloatOrNull() ?: 0f) / 100f).coerceIn(0f, 1f)
        else (v.toFloatOrNull() ?: 0f).coerceIn(0f, 1f)
    }

    /** Parse a stop's colour, falling back to 0 when it can't be parsed. */
    private fun parseStopColor(raw: String?): Int {
        return parseColor(raw ?: "") ?: 0
    }

    /**
     * Resolve gradient [id] (following any `xlink:href` inheritance chain) into a [Shader]
     * placed against [bounds], or null if the gradient is missing or degenerate.
     *
     * @param bounds the shape's own bounding box — used for `objectBoundingBox` gradients
     * @param matrix maps `userSpaceOnUse` coordinates into canvas space
     * @param alpha extra opacity applied to every stop
     */
    fun build(
        defs: Map<String, Def>,
        id: String,
        bounds: RectF,
        matrix: Matrix,
        alpha: Float = 1f,
    ): Shader? {
        val def = resolve(defs, id, HashSet()) ?: return null
        val stops = def.stops
        if (stops.isEmpty()) return null
        val a = alpha.coerceIn(0f, 1f)
        if (stops.size == 1) {
            val only = withAlpha(stops[0].color, a)
            return LinearGradient(0f, 0f, 1f, 0f, intArrayOf(only, only), null, Shader.TileMode.CLAMP)
        }
        val colors = IntArray(stops.size) { withAlpha(stops[it].color, a) }
        val offsets = normalise(stops.map { it.offset })

        val tile = when (def.attrs["spreadmethod"]?.trim()?.lowercase()) {
            "reflect" -> Shader.TileMode.MIRROR
            "repeat" -> Shader.TileMode.REPEAT
            else -> Shader.TileMode.CLAMP
        }
        val userSpace = def.attrs["gradientunits"]?.trim()
            ?.equals("userSpaceOnUse", ignoreCase = true) == true

        val shader = (if (def.radial) {
            buildRadial(def, colors, offsets, tile, bounds, userSpace, matrix)
        } else {
            buildLinear(def, colors, offsets, tile, bounds, userSpace, matrix)
        }) ?: return null

        // An optional gradientTransform acts in gradient space, before the bounding box or the
        // matrix mapped the endpoints, so it is applied between that mapping and its inverse.
        def.attrs["gradienttransform"]?.let { spec ->
            parseTransform(spec)?.let { t ->
                val toCanvas = if (userSpace) matrix else Matrix().apply {
                    setScale(bounds.width(), bounds.height()); postTranslate(bounds.left, bounds.top)
                }
                val fromCanvas = Matrix()
                if (toCanvas.invert(fromCanvas)) {
                    t.preConcat(fromCanvas)
                    t.postConcat(toCanvas)
                    shader.setLocalMatrix(t)
                }
            }
        }
        return shader
    }

    private fun buildLinear(
        def: Def, colors: IntArray, offsets: FloatArray, tile: Shader.TileMode,
        bounds: RectF, userSpace: Boolean, matrix: Matrix,
    ): Shader? {
        val a = def.attrs
        var x1 = ratio(a["x1"], 0f); var y1 = ratio(a["y1"], 0f)
        var x2 = ratio(a["x2"], 1f); var y2 = ratio(a["y2"], 0f)
        if (!userSpace) {
            x1 = bounds.left + x1 * bounds.width(); x2 = bounds.left + x2 * bounds.width()
            y1 = bounds.top + y1 * bounds.height(); y2 = bounds.top + y2 * bounds.height()
        } else {
            val pts = floatArrayOf(x1, y1, x2, y2)
            matrix.mapPoints(pts)
            x1 = pts[0]; y1 = pts[1]; x2 = pts[2]; y2 = pts[3]
        }
        return LinearGradient(x1, y1, x2, y2, colors, offsets, tile)
    }

    private fun buildRadial(
        def: Def, colors: IntArray, offsets: FloatArray, tile: Shader.TileMode,
        bounds: RectF, userSpace: Boolean, matrix: Matrix,
    ): Shader? {
        val a = def.attrs
        var cx = ratio(a["cx"], 0.5f); var cy = ratio(a["cy"], 0.5f)
        var r = ratio(a["r"], 0.5f)
        if (!userSpace) {
            val w = bounds.width(); val h = bounds.height()
            cx = bounds.left + cx * w; cy = bounds.top + cy * h
            // For an object-bounding-box radius SVG uses the normalised diagonal scale.
            r *= sqrt((w * w + h * h) / 2f)
        } else {
            val pts = floatArrayOf(cx, cy)
            matrix.mapPoints(pts)
            cx = pts[0]; cy = pts[1]
            r *= averageScale(matrix)
        }
        return if (r > 0f) RadialGradient(cx, cy, r, colors, offsets, tile) else null
    }

    private fun normalise(raw: List<Float>): FloatArray {
        val out = FloatArray(raw.size)
        var prev = 0f
        raw.forEachIndexed { i, v -> val c = max(prev, v.coerceIn(0f, 1f)); out[i] = c; prev = c }
        // Keep the positions non-decreasing.
        for (i in 1 until out.size) if (out[i] <= out[i - 1]) out[i] = out[i - 1]
        return out
    }

    /** Parse a gradient coordinate that may be a bare number or a percentage. */
    private fun ratio(raw: String?, fallback: Float): Float {
        if (raw == null) return fallback
        val v = raw.trim()
        return if (v.endsWith("%")) (v.dropLast(1).toFloatOrNull() ?: fallback * 100f) / 100f
        else v.toFloatOrNull() ?: fallback
    }

    /** A uniform scale factor for mapping a round radius through a matrix. */
    private fun averageScale(matrix: Matrix): Float {
        val m = FloatArray(9); matrix.getValues(m)
        val sx = sqrt(m[0] * m[0] + m[1] * m[1])
        val sy = sqrt(m[3] * m[3] + m[4] * m[4])
        return (sx + sy) / 2f
    }

    /** Walk the `xlink:href` inheritance chain, letting a child override the parent's attrs/stops. */
    private fun resolve(defs: Map<String, Def>, id: String, seen: MutableSet<String>): Def? {
        if (!seen.add(id)) return null
        val def = defs[id] ?: return null
        val parentId = def.href?.removePrefix("#")?.trim().orEmpty()
        if (parentId.isEmpty()) return def
        val parent = resolve(defs, parentId, seen) ?: return def
        return Def(
            def.radial,
            parent.attrs + def.attrs, // child attributes win
            def.stops.ifEmpty { parent.stops }.toMutableList(), // child stops win
            null,
        )
    }

    /** Parse a `gradientTransform` value (`matrix`, `translate`, `scale`, `rotate`). */
    private fun parseTransform(raw: String): Matrix? {
        val total = Matrix()
        var applied = false
        for (m in Regex("([a-zA-Z]+)\\s*\\(([^)]*)\\)").findAll(raw)) {
            val op = m.groupValues[1].lowercase()
            val args = m.groupValues[2].split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
            val part = Matrix()
            when (op) {
                "matrix" -> if (args.size >= 6) part.setValues(
                    floatArrayOf(args[0], args[2], args[4], args[1], args[3], args[5], 0f, 0f, 1f),
                )
                "translate" -> when (args.size) {
                    1 -> part.setTranslate(args[0], 0f)
                    2 -> part.setTranslate(args[0], args[1])
                }
                "scale" -> when (args.size) {
                    1 -> part.setScale(args[0], args[0])
                    2 -> part.setScale(args[0], args[1])
                }
                "rotate" -> when (args.size) {
                    1 -> part.setRotate(args[0])
                    3 -> part.setRotate(args[0], args[1], args[2])
                }
            }
            total.preConcat(part)
            applied = true
        }
        return if (applied) total else null
    }
}

/**
 * Pull a gradient id out of an SVG `url(#id)` reference, or null if [raw] isn't one.
 */
fun parseUrlReference(raw: String): String? {
    val v = raw.trim()
    if (!v.startsWith("url(", ignoreCase = true) || !v.endsWith(")")) return null
    val inner = v.substring(4, v.length - 1).trim().trim('\'', '"')
    return inner.removePrefix("#").takeIf { it.isNotEmpty() }
}

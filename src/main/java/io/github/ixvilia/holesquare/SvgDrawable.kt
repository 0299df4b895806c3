/*
 * Turns an SVG document string into an Android Drawable by parsing it once into a list of painted
 * paths and then redrawing that list scaled to whatever bounds the drawable is given. The nested
 * Parser walks XML pull events in document order. For each svg or g element it pushes the current
 * style and matrix onto stacks, and pops them at the matching end tag. Gradient definitions are
 * collected by id, and each shape becomes a Part whose path is already transformed and whose
 * colours and shaders are already resolved. At draw time the view box is fitted uniformly and
 * centered inside the bounds, and every Part is filled and then stroked.
 */
package io.github.ixvilia.holesquare

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * Built only by parse, which guarantees a non-empty parts list and a positive view width and
 * height; the view fields describe the rectangle of path coordinates that is mapped onto the
 * bounds.
 */
internal class SvgDrawable private constructor(
    private val viewWidth: Float,
    private val viewHeight: Float,
    private val viewX: Float,
    private val viewY: Float,
    private val parts: List<Part>,
) : Drawable() {

    /**
     * Both paints are shared by every part; draw overwrites shader, color and stroke settings
     * before each path so nothing leaks from one part into the next; paintAlpha, set by setAlpha,
     * scales each colour as it is assigned.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var paintAlpha = 255

    override fun draw(canvas: Canvas) {
        if (parts.isEmpty()) return
        val b = bounds
        if (b.isEmpty) return
        val vw = if (viewWidth > 0f) viewWidth else b.width().toFloat()
        val vh = if (viewHeight > 0f) viewHeight else b.height().toFloat()
        // Uniform scaling keeps the aspect ratio and centers the leftover space, e.g. a 24x24 view
        // in 100x50 bounds gives scale min(4.17, 2.08) = 2.083, so dx = left + (100 - 50) / 2 =
        // left + 25 and dy = top.
        val scale = minOf(b.width() / vw, b.height() / vh)
        val dx = b.left + (b.width() - vw * scale) / 2f
        val dy = b.top + (b.height() - vh * scale) / 2f
        // The transforms apply in reverse order to each point: shift the view origin (viewX,
        // viewY) to zero, scale it, then move it to the centered offset; the save and restore
        // leave the caller's canvas state unchanged.
        val save = canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(scale, scale)
        canvas.translate(-viewX, -viewY)
        for (part in parts) {
            // A part is filled when it has either a colour or a gradient; assigning a null shader
            // clears the previous part's gradient, and the black fallback colour only matters when
            // a shader supplies the pixels.
            if (part.fillShader != null || part.fill != null) {
                fillPaint.shader = part.fillShader
                fillPaint.color = withAlpha(part.fill ?: Color.BLACK, paintAlpha / 255f)
                canvas.drawPath(part.path, fillPaint)
            }
            // Strokes are drawn after the fill of the same part so the outline sits on top.
            if (part.strokeShader != null || part.stroke != null) {
                strokePaint.shader = part.strokeShader
                strokePaint.color = withAlpha(part.stroke ?: Color.BLACK, paintAlpha / 255f)
                strokePaint.strokeWidth = part.strokeWidth
                strokePaint.strokeCap = part.cap
                strokePaint.strokeJoin = part.join
                canvas.drawPath(part.path, strokePaint)
            }
        }
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        paintAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
    }

    /**
     * Always reported as translucent, since paths rarely cover the whole bounds.
     */
    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSLUCENT"))
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * One drawable shape, already in view coordinates. A null colour together with a null shader
     * means that layer is skipped.
     */
    private class Part(
        val path: Path,
        val fill: Int?,
        val fillShader: Shader?,
        val stroke: Int?,
        val strokeShader: Shader?,
        val strokeWidth: Float,
        val cap: Paint.Cap,
        val join: Paint.Join,
    )

    companion object {
        /**
         * Malformed XML, bad numbers or any other throwable yields null, as do documents with no
         * drawable shapes or a zero-sized view box.
         */
        fun parse(svg: String): SvgDrawable? = try {
            Parser(svg).run()
        } catch (_: Throwable) {
            null
        }

        /**
         * DOCTYPE declarations, including an internal subset in square brackets, are removed
         * before parsing so the pull parser never sees their declarations.
         */
        private val DOCTYPE = Regex("<!DOCTYPE[^>\\[]*(\\[[^\\]]*])?[^>]*>", RegexOption.IGNORE_CASE)

        private val SHAPE_TAGS = setOf("path", "rect", "circle", "ellipse", "polygon", "polyline", "line")
    }

    /**
     * Single-use: run mutates the fields below and must be called only once per instance.
     */
    private class Parser(private val source: String) {
        private val parts = ArrayList<Part>()
        private var viewW = 0f
        private var viewH = 0f
        private var viewX = 0f
        private var viewY = 0f
        /**
         * Current inherited style and transform; the stacks hold the enclosing scopes, most recent
         * first.
         */
        private var style = SvgStyle()
        private var matrix = Matrix()
        private val styleStack = ArrayDeque<SvgStyle>()
        private val matrixStack = ArrayDeque<Matrix>()
        /**
         * Definitions keyed by id; buildingGradient is the one that stop elements append to, set
         * between its start and end tags.
         */
        private val gradients = HashMap<String, SvgGradient.Def>()
        private var buildingGradient: SvgGradient.Def? = null

        fun run(): SvgDrawable? {
            val parser = Xml.newPullParser()
            // With namespaces off, names keep their prefixes, such as "svg:path" or "xlink:href",
            // which tagOf and the href lookup both rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(DOCTYPE.replace(source, "")))
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> onStart(parser)
                    XmlPullParser.END_TAG -> onEnd(parser)
                }
                event = parser.next()
            }
            if (parts.isEmpty()) return null
            // Without a usable viewBox or width and height, the union of all part bounds becomes
            // the view box, e.g. parts spanning (2,3)-(10,7) and (5,1)-(12,4) give origin (2,1)
            // and size 10x6.
            if (viewW <= 0f || viewH <= 0f) {
                val all = RectF()
                val one = RectF()
                for (part in parts) {
                    part.path.computeBounds(one, false)
                    all.union(one)
                }
                viewX = all.left
                viewY = all.top
                viewW = all.width()
                viewH = all.height()
            }
            // A lone horizontal or vertical line still has zero width or height here, so it yields
            // null.
            if (viewW <= 0f || viewH <= 0f) return null
            return SvgDrawable(viewW, viewH, viewX, viewY, parts)
        }

        /**
         * "svg:Path" becomes "path".
         */
        private fun tagOf(parser: XmlPullParser): String =
            parser.name.substringAfterLast(':').lowercase()

        private fun onStart(parser: XmlPullParser) {
            val tag = tagOf(parser)
            // A shape's own transform applies inside a scope that its end tag pops.
            if (tag in SHAPE_TAGS) {
                pushScope()
                applyTransform(parser.getAttributeValue(null, "transform"))
            }
            when (tag) {
                "svg" -> {
                    pushScope()
                    style = style.merge(parser)
                    readViewBox(parser)
                }
                "g" -> {
                    pushScope()
                    style = style.merge(parser)
                    applyTransform(parser.getAttributeValue(null, "transform"))
                }
                "lineargradient", "radialgradient" -> {
                    val attrs = SvgGradient.attrMap(parser)
                    val def = SvgGradient.Def(tag == "radialgradient", attrs)
                    def.href = attrs["xlink:href"] ?: attrs["href"]
                    attrs["id"]?.let { gradients[it] = def }
                    buildingGradient = def
                }
                "stop" -> buildingGradient?.stops?.add(SvgGradient.readStop(parser))
                "path" -> {
                    // A path without d is skipped, and so is one that parses to an empty path.
                    val d = parser.getAttributeValue(null, "d") ?: return
                    val path = SvgPath.parse(d)
                    if (!path.isEmpty) addPart(path, style.merge(parser))
                }
                "rect" -> addPart(rectPath(parser) ?: return, style.merge(parser))
                "circle" -> {
                    val cx = num(parser, "cx", 0f)
                    val cy = num(parser, "cy", 0f)
                    val r = num(parser, "r", 0f)
                    // A zero or negative radius draws nothing, as SVG treats it.
                    if (r > 0f) {
                        val p = Path().apply { addOval(cx - r, cy - r, cx + r, cy + r, Path.Direction.CW) }
                        addPart(p, style.merge(parser))
                    }
                }
                "ellipse" -> {
                    val cx = num(parser, "cx", 0f)
                    val cy = num(parser, "cy", 0f)
                    val rx = num(parser, "rx", 0f)
                    val ry = num(parser, "ry", 0f)
                    if (rx > 0f && ry > 0f) {
                        val p = Path().apply { addOval(cx - rx, cy - ry, cx + rx, cy + ry, Path.Direction.CW) }
                        addPart(p, style.merge(parser))
                    }
                }
                "polygon", "polyline" -> {
                    // At least one x,y pair is needed; an odd trailing number is dropped by the i
                    // + 1 < size test, e.g. "0,0 10,0 10,10 5" makes three vertices.
                    val pts = points(parser)
                    if (pts.size >= 4) {
                        val p = Path()
                        p.moveTo(pts[0], pts[1])
                        var i = 2
                        while (i + 1 < pts.size) {
                            p.lineTo(pts[i], pts[i + 1])
                            i += 2
                        }
                        if (tag == "polygon") p.close()
                        addPart(p, style.merge(parser))
                    }
                }
                "line" -> {
                    val p = Path().apply {
                        moveTo(num(parser, "x1", 0f), num(parser, "y1", 0f))
                        lineTo(num(parser, "x2", 0f), num(parser, "y2", 0f))
                    }
                    // A line is never filled, so without an inherited or own stroke its part is
                    // skipped at draw time.
                    addPart(p, style.merge(parser).copy(fill = null))
                }
            }
        }

        private fun onEnd(parser: XmlPullParser) {
            when (tagOf(parser)) {
                "svg", "g", in SHAPE_TAGS -> {
                    // Popping restores the scope saved at the matching start tag; the emptiness
                    // checks keep an unmatched end tag from throwing.
                    if (styleStack.isNotEmpty()) style = styleStack.removeFirst()
                    if (matrixStack.isNotEmpty()) matrix = matrixStack.removeFirst()
                }
                "lineargradient", "radialgradient" -> buildingGradient = null
            }
        }

        /**
         * The matrix is copied because applyTransform mutates the current one in place, while
         * SvgStyle is immutable and can be shared.
         */
        private fun pushScope() {
            styleStack.addFirst(style)
            matrixStack.addFirst(Matrix(matrix))
        }

        /**
         * The path is transformed in place into root coordinates, with the stroke width scaled to
         * match, and gradient bounds are measured only when a gradient is referenced, after that
         * transform.
         */
        private fun addPart(path: Path, style: SvgStyle) {
            if (!matrix.isIdentity) path.transform(matrix)
            val bounds = RectF()
            if (style.fillRef != null || style.strokeRef != null) {
                path.computeBounds(bounds, true)
            }
            val fillShader = style.fillRef?.let {
                SvgGradient.build(gradients, it, bounds, matrix, style.opacity)
            }
            val strokeShader = style.strokeRef?.let {
                SvgGradient.build(gradients, it, bounds, matrix, style.opacity)
            }
            parts.add(
                Part(
                    path,
                    style.fill,
                    fillShader,
                    style.stroke,
                    strokeShader,
                    matrix.mapRadius(style.strokeWidth),
                    style.cap,
                    style.join,
                )
            )
        }

        /**
         * A viewBox needs four numbers with positive size, e.g. "0 0 24 24"; otherwise width and
         * height (optionally with px) set only the size, and "100%" parses to nothing, leaving the
         * view box as it was.
         */
        private fun readViewBox(parser: XmlPullParser) {
            val vb = parser.getAttributeValue(null, "viewBox")
            if (vb != null) {
                val n = vb.trim().split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
                if (n.size >= 4 && n[2] > 0f && n[3] > 0f) {
                    viewX = n[0]
                    viewY = n[1]
                    viewW = n[2]
                    viewH = n[3]
                    return
                }
            }
            val w = parser.getAttributeValue(null, "width")?.let { parseLength(it) } ?: 0f
            val h = parser.getAttributeValue(null, "height")?.let { parseLength(it) } ?: 0f
            if (w > 0f && h > 0f) {
                viewW = w
                viewH = h
            }
        }

        /**
         * ry defaults to rx and rx to ry, so rx="4" alone rounds both axes by 4; only a zero radius
         * on both axes gives a plain rectangle.
         */
        private fun rectPath(parser: XmlPullParser): Path? {
            val w = num(parser, "width", 0f)
            val h = num(parser, "height", 0f)
            if (w <= 0f || h <= 0f) return null
            val x = num(parser, "x", 0f)
            val y = num(parser, "y", 0f)
            val rx = num(parser, "rx", num(parser, "ry", 0f))
            val ry = num(parser, "ry", rx)
            val path = Path()
            if (rx > 0f || ry > 0f) {
                path.addRoundRect(RectF(x, y, x + w, y + h), rx, ry, Path.Direction.CW)
            } else {
                path.addRect(x, y, x + w, y + h, Path.Direction.CW)
            }
            return path
        }

        /**
         * Numbers may be separated by spaces, commas or both; tokens that are not numbers are
         * dropped silently, which shifts later pairs.
         */
        private fun points(parser: XmlPullParser): FloatArray {
            val raw = parser.getAttributeValue(null, "points") ?: return FloatArray(0)
            return raw.trim().split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }.toFloatArray()
        }

        private fun num(parser: XmlPullParser, name: String, fallback: Float): Float =
            parser.getAttributeValue(null, name)?.let { parseLength(it) } ?: fallback

        /**
         * Only a trailing "px" unit is accepted; any other unit makes the value unparsable.
         */
        private fun parseLength(raw: String): Float? {
            return raw.trim().removeSuffix("px").toFloatOrNull()
        }

        /**
         * Each function's matrix is pre-concatenated, so it acts on points before everything built
         * so far, enclosing groups included; e.g. "translate(10) scale(2)" maps (1,0) to (12,0).
         */
        private fun applyTransform(raw: String?) {
            if (raw.isNullOrBlank()) return
            // Unknown functions such as skewX, or argument counts not handled below, leave mtx as
            // identity, so they have no effect.
            for (m in Regex("([a-zA-Z]+)\\s*\\(([^)]*)\\)").findAll(raw)) {
                val fn = m.groupValues[1].lowercase()
                val args = m.groupValues[2].split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
                val mtx = Matrix()
                when (fn) {
                    "matrix" -> if (args.size >= 6) mtx.setValues(floatArrayOf(
                        args[0], args[2], args[4],
                        args[1], args[3], args[5],
                        0f, 0f, 1f))
                    "translate" -> when (args.size) {
                        1 -> mtx.setTranslate(args[0], 0f)
                        2 -> mtx.setTranslate(args[0], args[1])
                    }
                    "scale" -> when (args.size) {
                        1 -> mtx.setScale(args[0], args[0])
                        2 -> mtx.setScale(args[0], args[1])
                    }
                    "rotate" -> when (args.size) {
                        1 -> mtx.setRotate(args[0])
                        3 -> mtx.setRotate(args[0], args[1], args[2])
                    }
                }
                matrix.preConcat(mtx)
            }
        }
    }

    // ---- style inheritance ---------------------------------------------

    private data class SvgStyle(
        val fill: Int? = Color.BLACK,
        val fillRef: String? = null,
        val stroke: Int? = null,
        val strokeRef: String? = null,
        val strokeWidth: Float = 1f,
        val cap: Paint.Cap = Paint.Cap.BUTT,
        val join: Paint.Join = Paint.Join.MITER,
        val opacity: Float = 1f,
    ) {
        /**
         * Presentation attributes are read first, and declarations in the style attribute then
         * overwrite attributes with the same lowercased name; each property yields a new copy, so
         * the receiver is never changed.
         */
        fun merge(parser: XmlPullParser): SvgStyle {
            val props = HashMap<String, String?>()
            for (i in 0 until parser.attributeCount) {
                props[parser.getAttributeName(i).lowercase()] = parser.getAttributeValue(i)
            }
            parser.getAttributeValue(null, "style")?.split(';')?.forEach { decl ->
                val idx = decl.indexOf(':')
                if (idx > 0) {
                    props[decl.substring(0, idx).trim().lowercase()] =
                        decl.substring(idx + 1).trim()
                }
            }
            var s = this
            // Opacity is clamped to 0..1, accumulated into opacity for gradients and the colours set
            // below, and multiplied into the colours already inherited at this point.
            props["opacity"]?.toFloatOrNull()?.let { op ->
                val clamped = op.coerceIn(0f, 1f)
                val newOpacity = opacity * clamped
                s = s.copy(
                    opacity = newOpacity,
                    fill = s.fill?.let { c -> withAlpha(c, clamped) },
                    stroke = s.stroke?.let { c -> withAlpha(c, clamped) },
                )
            }
            // A url reference switches the layer to a gradient and clears the solid colour; any
            // other value clears the reference and takes parseColor's result at the opacity so far.
            props["fill"]?.let { raw ->
                val ref = parseUrlReference(raw)
                s = if (ref != null) s.copy(fill = null, fillRef = ref)
                else s.copy(fill = parseColor(raw)?.let { c -> withAlpha(c, s.opacity) }, fillRef = null)
            }
            props["stroke"]?.let { raw ->
                val ref = parseUrlReference(raw)
                s = if (ref != null) s.copy(stroke = null, strokeRef = ref)
                else s.copy(stroke = parseColor(raw)?.let { c -> withAlpha(c, s.opacity) }, strokeRef = null)
            }
            // The opacity value is not clamped here; it goes to withAlpha as written and only
            // affects a colour that is present.
            props["fill-opacity"]?.toFloatOrNull()?.let { op ->
                s = s.copy(fill = s.fill?.let { c -> withAlpha(c, op) })
            }
            props["stroke-opacity"]?.toFloatOrNull()?.let { op ->
                s = s.copy(stroke = s.stroke?.let { c -> withAlpha(c, op) })
            }
            props["stroke-width"]?.trim()?.removeSuffix("px")?.toFloatOrNull()?.let {
                s = s.copy(strokeWidth = it)
            }
            // Unrecognised cap or join values fall back to BUTT and MITER.
            props["stroke-linecap"]?.trim()?.lowercase()?.let { cap ->
                s = s.copy(
                    cap = when (cap) {
                        "round" -> Paint.Cap.ROUND
                        "square" -> Paint.Cap.SQUARE
                        else -> Paint.Cap.BUTT
                    }
                )
            }
            props["stroke-linejoin"]?.trim()?.lowercase()?.let { join ->
                s = s.copy(
                    join = when (join) {
                        "round" -> Paint.Join.ROUND
                        "bevel" -> Paint.Join.BEVEL
                        else -> Paint.Join.MITER
                    }
                )
            }
            return s
        }
    }
}

/*
 * Turns SVG path data (the d attribute) into an android.graphics.Path. Commands M L H V C S Q T A Z
 * are read in absolute and relative form; numbers after a command repeat it, and after a moveto
 * they are linetos. Arcs become cubic Béziers. Parsing stops at the first malformed command, and
 * the segments read before it are kept, as SVG renders such data.
 */
package io.github.ixvilia.holesquare

import android.graphics.Path
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object SvgPath {

    fun parse(d: String): Path {
        val path = Path()
        val s = Scanner(d)
        var cmd: Char? = null
        // Current point, start of the current subpath, and the last control point with the
        // command that set it, for the reflections of S and T.
        var x = 0f; var y = 0f
        var startX = 0f; var startY = 0f
        var ctrlX = 0f; var ctrlY = 0f
        var ctrlCmd = ' '
        try {
            while (!s.atEnd()) {
                val c = s.peek()
                if (c.isLetter()) {
                    cmd = c
                    s.skip()
                } else if (cmd == null || cmd == 'Z' || cmd == 'z') {
                    break
                }
                val op = cmd!!
                val rel = op.isLowerCase()
                val ox = if (rel) x else 0f
                val oy = if (rel) y else 0f
                var newCtrl = ' '
                when (op.uppercaseChar()) {
                    'M' -> {
                        val px = ox + s.number(); val py = oy + s.number()
                        path.moveTo(px, py)
                        x = px; y = py; startX = px; startY = py
                        cmd = if (rel) 'l' else 'L'
                    }
                    'L' -> {
                        val px = ox + s.number(); val py = oy + s.number()
                        path.lineTo(px, py)
                        x = px; y = py
                    }
                    'H' -> {
                        x = ox + s.number()
                        path.lineTo(x, y)
                    }
                    'V' -> {
                        y = oy + s.number()
                        path.lineTo(x, y)
                    }
                    'C', 'S' -> {
                        val x1: Float
                        val y1: Float
                        if (op.uppercaseChar() == 'C') {
                            x1 = ox + s.number(); y1 = oy + s.number()
                        } else if (ctrlCmd == 'C') {
                            x1 = 2 * x - ctrlX; y1 = 2 * y - ctrlY
                        } else {
                            x1 = x; y1 = y
                        }
                        val x2 = ox + s.number(); val y2 = oy + s.number()
                        val px = ox + s.number(); val py = oy + s.number()
                        path.cubicTo(x1, y1, x2, y2, px, py)
                        ctrlX = x2; ctrlY = y2; newCtrl = 'C'
                        x = px; y = py
                    }
                    'Q', 'T' -> {
                        val x1: Float
                        val y1: Float
                        if (op.uppercaseChar() == 'Q') {
                            x1 = ox + s.number(); y1 = oy + s.number()
                        } else if (ctrlCmd == 'Q') {
                            x1 = 2 * x - ctrlX; y1 = 2 * y - ctrlY
                        } else {
                            x1 = x; y1 = y
                        }
                        val px = ox + s.number(); val py = oy + s.number()
                        path.quadTo(x1, y1, px, py)
                        ctrlX = x1; ctrlY = y1; newCtrl = 'Q'
                        x = px; y = py
                    }
                    'A' -> {
                        val rx = s.number(); val ry = s.number(); val angle = s.number()
                        val large = s.flag(); val sweep = s.flag()
                        val px = ox + s.number(); val py = oy + s.number()
                        arcTo(path, x, y, rx, ry, angle, large, sweep, px, py)
                        x = px; y = py
                    }
                    'Z' -> {
                        path.close()
                        x = startX; y = startY
                    }
                    else -> break
                }
                ctrlCmd = newCtrl
            }
        } catch (_: IllegalArgumentException) {
            // Malformed data: keep what was drawn before the error.
        }
        return path
    }

    /** Endpoint arc to cubic Béziers of at most 90° each (SVG 1.1, appendix F.6). */
    private fun arcTo(
        path: Path, x0: Float, y0: Float, rxIn: Float, ryIn: Float, angleDeg: Float,
        large: Boolean, sweep: Boolean, x: Float, y: Float,
    ) {
        if (x0 == x && y0 == y) return
        var rx = abs(rxIn).toDouble()
        var ry = abs(ryIn).toDouble()
        if (rx == 0.0 || ry == 0.0) {
            path.lineTo(x, y)
            return
        }
        val phi = Math.toRadians(angleDeg.toDouble())
        val cosPhi = cos(phi)
        val sinPhi = sin(phi)
        val dx2 = (x0 - x) / 2.0
        val dy2 = (y0 - y) / 2.0
        val x1p = cosPhi * dx2 + sinPhi * dy2
        val y1p = -sinPhi * dx2 + cosPhi * dy2
        // Radii too small to reach the endpoint are scaled up until they just do.
        val lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
        if (lambda > 1) {
            rx *= sqrt(lambda)
            ry *= sqrt(lambda)
        }
        val num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p
        val den = rx * rx * y1p * y1p + ry * ry * x1p * x1p
        var coef = sqrt(maxOf(0.0, num / den))
        if (large == sweep) coef = -coef
        val cxp = coef * rx * y1p / ry
        val cyp = -coef * ry * x1p / rx
        val cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0
        val cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0
        val ux = (x1p - cxp) / rx
        val uy = (y1p - cyp) / ry
        val vx = (-x1p - cxp) / rx
        val vy = (-y1p - cyp) / ry
        val theta1 = atan2(uy, ux)
        var delta = atan2(ux * vy - uy * vx, ux * vx + uy * vy)
        if (!sweep && delta > 0) delta -= 2 * Math.PI
        else if (sweep && delta < 0) delta += 2 * Math.PI

        val segments = ceil(abs(delta) / (Math.PI / 2) - 1e-9).toInt().coerceAtLeast(1)
        val step = delta / segments
        val k = 4.0 / 3.0 * tan(step / 4)
        var t = theta1
        for (i in 0 until segments) {
            val c1 = cos(t); val s1 = sin(t)
            val c2 = cos(t + step); val s2 = sin(t + step)
            fun px(ex: Double, ey: Double) = (cx + rx * cosPhi * ex - ry * sinPhi * ey).toFloat()
            fun py(ex: Double, ey: Double) = (cy + rx * sinPhi * ex + ry * cosPhi * ey).toFloat()
            val last = i == segments - 1
            path.cubicTo(
                px(c1 - k * s1, s1 + k * c1), py(c1 - k * s1, s1 + k * c1),
                px(c2 + k * s2, s2 - k * c2), py(c2 + k * s2, s2 - k * c2),
                if (last) x else px(c2, s2), if (last) y else py(c2, s2),
            )
            t += step
        }
    }

    /** Reads numbers and flags from path data; throws IllegalArgumentException where none stands. */
    private class Scanner(private val s: String) {
        private var i = 0

        private fun skipSeparators() {
            while (i < s.length && (s[i].isWhitespace() || s[i] == ',')) i++
        }

        fun atEnd(): Boolean {
            skipSeparators()
            return i >= s.length
        }

        fun peek(): Char = s[i]

        fun skip() {
            i++
        }

        private fun digits(): Boolean {
            val from = i
            while (i < s.length && s[i] in '0'..'9') i++
            return i > from
        }

        /** One number, which may run straight into the next: "1.5.5" is 1.5 and .5, "-1-2" is -1 and -2. */
        fun number(): Float {
            skipSeparators()
            val from = i
            if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
            var any = digits()
            if (i < s.length && s[i] == '.') {
                i++
                any = digits() || any
            }
            require(any)
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                val mark = i
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                if (!digits()) i = mark
            }
            return s.substring(from, i).toFloat()
        }

        /** An arc flag: a single 0 or 1, which needs no separator before the next value. */
        fun flag(): Boolean {
            skipSeparators()
            require(i < s.length && (s[i] == '0' || s[i] == '1'))
            return s[i++] == '1'
        }
    }
}

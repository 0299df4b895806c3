/*
 * Colour values of SVG paint and stop attributes. parseColor gives null for "none" and for
 * anything it can't read, so that layer is left unpainted; withAlpha scales a colour's own alpha.
 */
package io.github.ixvilia.holesquare

import android.graphics.Color

private val RGB_FUNCTION = Regex("rgba?\\(([^)]*)\\)")

/** #rgb, #rrggbb, rgb()/rgba(), "transparent" or a colour keyword; null for "none" and the rest. */
fun parseColor(raw: String): Int? {
    val v = raw.trim().lowercase()
    if (v == "none" || v.isEmpty()) return null
    if (v == "transparent") return Color.TRANSPARENT
    if (v.startsWith("#")) {
        val hex = v.substring(1)
        val full = when (hex.length) {
            3 -> hex.map { "$it$it" }.joinToString("")
            6 -> hex
            else -> return null
        }
        return full.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }
    }
    RGB_FUNCTION.matchEntire(v)?.let { m ->
        val parts = m.groupValues[1].split(Regex("[\\s,/]+")).filter { it.isNotEmpty() }
        if (parts.size != 3 && parts.size != 4) return null
        val rgb = parts.take(3).map { channel(it, 255f) ?: return null }
        val alpha = parts.getOrNull(3)?.let { channel(it, 1f) ?: return null } ?: 1f
        return Color.argb(
            (alpha.coerceIn(0f, 1f) * 255f).toInt(),
            rgb[0].coerceIn(0f, 255f).toInt(),
            rgb[1].coerceIn(0f, 255f).toInt(),
            rgb[2].coerceIn(0f, 255f).toInt(),
        )
    }
    if (!v.all { it in 'a'..'z' }) return null
    return try {
        Color.parseColor(v)
    } catch (_: IllegalArgumentException) {
        null
    }
}

/** A number as written, or a percentage of [full]. */
private fun channel(raw: String, full: Float): Float? =
    if (raw.endsWith("%")) raw.dropLast(1).toFloatOrNull()?.let { it / 100f * full }
    else raw.toFloatOrNull()

/** [color] with its own alpha multiplied by [alpha] clamped to 0..1. */
fun withAlpha(color: Int, alpha: Float): Int {
    val a = (Color.alpha(color) * alpha.coerceIn(0f, 1f)).toInt()
    return (color and 0x00FFFFFF) or (a shl 24)
}

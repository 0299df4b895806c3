/*
 * Lists the built-in mask shapes; each has an id used for lookup and a display label.
 * buildDrawable creates a new Drawable on every call: a plain colour for NONE and SQUARE, and a
 * parsed SVG for the others. fromIdOrNull and fromId turn a stored id back into a shape.
 */
package io.github.ixvilia.holesquare

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

enum class HoleShape(val id: String, val label: String) {
    NONE("none", "无"),
    SQUARE("square", "方形"),
    STAR("star", "五角星"),
    ROUNDED("rounded", "圆角矩形"),
    BAR("bar", "渐变横条");
    // 渐变色块 is the editor template (HoleConfig.TEMPLATE_SVG), not a built-in shape.

    fun buildDrawable(): Drawable = when (this) {
        NONE -> ColorDrawable(Color.TRANSPARENT)
        SQUARE -> ColorDrawable(Color.BLACK)
        STAR -> svgOrBlack(SVG_STAR)
        ROUNDED -> svgOrBlack(SVG_ROUNDED)
        BAR -> svgOrBlack(SVG_BAR)
    }

    /** Parse bundled SVG; if it somehow fails, degrade to solid black rather than crash. */
    private fun svgOrBlack(svg: String): Drawable = SvgDrawable.parse(svg) ?: ColorDrawable(Color.BLACK)

    companion object {
        val DEFAULT = SQUARE
        // Ids must match exactly; a null id yields null.
        fun fromIdOrNull(id: String?): HoleShape? = entries.find { it.id == id }
        // An unknown or null id becomes SQUARE.
        fun fromId(id: String?): HoleShape = fromIdOrNull(id) ?: DEFAULT

        private const val SVG_STAR = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">
            <polygon points="50,0 66.5,27.3 97.6,34.5 76.6,58.7 79.4,90.5 50,78 20.6,90.5 23.4,58.7 2.4,34.5 33.5,27.3" fill="#000000"/>
        </svg>"""

        private const val SVG_ROUNDED = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">
            <rect width="100" height="100" rx="24" fill="#000000"/>
        </svg>"""

        private const val SVG_BAR = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 32">
            <defs><linearGradient id="bar" x1="0%" y1="0%" x2="100%" y2="0%">
                <stop offset="0%" stop-color="#000000" stop-opacity="0"/>
                <stop offset="14%" stop-color="#000000" stop-opacity="1"/>
                <stop offset="86%" stop-color="#000000" stop-opacity="1"/>
                <stop offset="100%" stop-color="#000000" stop-opacity="0"/>
            </linearGradient></defs>
            <rect width="100" height="32" fill="url(#bar)"/>
        </svg>"""
    }
}

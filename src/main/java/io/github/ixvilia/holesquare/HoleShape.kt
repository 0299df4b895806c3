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
    }
}

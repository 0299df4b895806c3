/*
 * Models the hole-mask settings as an immutable value: one selection string, stored overrides for
 * built-in shapes, and a list of custom shapes. Every derived getter resolves the selection the
 * same way: a custom shape whose id matches comes first, then a built-in shape with that id, then
 * HoleShape.DEFAULT. Edits never mutate anything; withParams and withSvg return copies that change
 * only the selected entry. The companion holds the default sizes and offsets, the clamp bounds and
 * a starter SVG.
 */
package io.github.ixvilia.holesquare

/**
 * Settings: the selected mask, the per-built-in-shape overrides
 * (HoleShape → ShapeParams), and the user's custom SVGs. [selection] holds either a
 * [HoleShape] id or a [CustomShape] id.
 */
data class HoleConfig(
    val selection: String,
    val builtinParams: Map<HoleShape, ShapeParams> = emptyMap(),
    val customs: List<CustomShape> = emptyList(),
) {
    /**
     * If several customs share an id, only the first is read here, yet withParams and withSvg
     * rewrite every one of them.
     */
    val selectedCustom: CustomShape? get() = customs.find { it.id == selection }
    /**
     * A matching custom id wins over a built-in id. If the selection matches neither, this is
     * null, and params, label and withParams then all fall back to HoleShape.DEFAULT.
     */
    val builtin: HoleShape? get() = if (selectedCustom != null) null else HoleShape.fromIdOrNull(selection)

    /** Effective shape params: the selected custom's params, else the stored override, else the default. */
    val params: ShapeParams get() = selectedCustom?.params
        ?: builtinParams[builtin ?: HoleShape.DEFAULT] ?: defaultParamsFor(builtin ?: HoleShape.DEFAULT)
    /**
     * These getters re-resolve params on each call and do no clamping of their own.
     */
    val sizePx: Int get() = params.sizePx
    val offsetXPx: Int get() = params.offsetXPx
    val offsetYPx: Int get() = params.offsetYPx
    val svg: String get() = selectedCustom?.svg ?: ""
    /**
     * An unknown selection shows the default shape's label.
     */
    val label: String get() = selectedCustom?.name ?: (builtin ?: HoleShape.DEFAULT).label

    /** Replace the effective shape's params, keeping other shapes' overrides. */
    fun withParams(params: ShapeParams): HoleConfig =
        if (selectedCustom != null) copy(customs = customs.map { if (it.id == selection) it.copy(params = params) else it })
        else copy(builtinParams = builtinParams + ((builtin ?: HoleShape.DEFAULT) to params))

    /** Replace the current custom shape's SVG (no-op for built-ins). */
    fun withSvg(svg: String): HoleConfig =
        if (selectedCustom != null) copy(customs = customs.map { if (it.id == selection) it.copy(svg = svg) else it })
        else this

    /**
     * The size and offset constants below are used directly, without scaling.
     */
    companion object {
        /** Starting diameters per built-in shape. */
        const val DEFAULT_SIZE_PX = 82
        const val ROUNDED_DEFAULT_SIZE_PX = 116
        const val BAR_DEFAULT_SIZE_PX = 260
        const val STAR_DEFAULT_SIZE_PX = 129
        const val CUSTOM_DEFAULT_SIZE_PX = 139
        const val STAR_DEFAULT_OFFSET_Y_PX = 3
        const val MIN_SIZE_PX = 8
        const val MAX_SIZE_PX = 400
        const val DEFAULT_OFFSET_X_PX = 0
        /** Default downward Y offset. */
        const val DEFAULT_OFFSET_Y_PX = 2
        const val MAX_OFFSET_PX = 200

        /** 渐变色块模板：中心纯黑、边缘渐隐为透明的圆形蒙版 (gradient block). */
        val TEMPLATE_SVG = """
            <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">
              <defs><radialGradient id="glow" cx="50%" cy="50%" r="50%">
                <stop offset="0%" stop-color="#000000" stop-opacity="1"/>
                <stop offset="86%" stop-color="#000000" stop-opacity="1"/>
                <stop offset="100%" stop-color="#000000" stop-opacity="0"/>
              </radialGradient></defs>
              <circle cx="50" cy="50" r="50" fill="url(#glow)"/>
            </svg>
        """.trimIndent()

        /**
         * The value is kept within 8..400; for example, 500 becomes 400 and 3 becomes 8.
         */
        fun clampSize(size: Int): Int = size.coerceIn(MIN_SIZE_PX, MAX_SIZE_PX)
        /**
         * The value is kept within ±200; for example, -250 becomes -200.
         */
        fun clampOffset(offset: Int): Int = offset.coerceIn(-MAX_OFFSET_PX, MAX_OFFSET_PX)

        /** Default params per built-in shape (used until the user changes it). */
        fun defaultParamsFor(shape: HoleShape): ShapeParams = when (shape) {
            HoleShape.SQUARE -> ShapeParams(DEFAULT_SIZE_PX, DEFAULT_OFFSET_X_PX, DEFAULT_OFFSET_Y_PX)
            // Only STAR departs from the shared Y offset, using 3 instead of 2, and it also has
            // its own size of 129.
            HoleShape.STAR -> ShapeParams(STAR_DEFAULT_SIZE_PX, DEFAULT_OFFSET_X_PX, STAR_DEFAULT_OFFSET_Y_PX)
            HoleShape.ROUNDED -> ShapeParams(ROUNDED_DEFAULT_SIZE_PX, DEFAULT_OFFSET_X_PX, DEFAULT_OFFSET_Y_PX)
            HoleShape.BAR -> ShapeParams(BAR_DEFAULT_SIZE_PX, DEFAULT_OFFSET_X_PX, DEFAULT_OFFSET_Y_PX)
            // NONE uses the same numbers as SQUARE.
            HoleShape.NONE -> ShapeParams(DEFAULT_SIZE_PX, DEFAULT_OFFSET_X_PX, DEFAULT_OFFSET_Y_PX)
        }

        /**
         * This gives the starting params for a custom shape: size 139, X offset 0, Y offset 2.
         */
        fun defaultParams(): ShapeParams = ShapeParams(CUSTOM_DEFAULT_SIZE_PX, DEFAULT_OFFSET_X_PX, DEFAULT_OFFSET_Y_PX)
        /**
         * The default config selects SQUARE and has no overrides, so params resolve to (82, 0, 2).
         */
        fun default(): HoleConfig = HoleConfig(selection = HoleShape.DEFAULT.id)
    }
}

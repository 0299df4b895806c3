package io.github.ixvilia.holesquare

/** Size and offsets of one mask shape, in screen pixels. */
data class ShapeParams(
    val sizePx: Int,
    val offsetXPx: Int,
    val offsetYPx: Int,
)

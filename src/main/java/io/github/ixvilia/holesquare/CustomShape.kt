package io.github.ixvilia.holesquare

/** A user-supplied SVG hole outline with its own size/offset params. */
data class CustomShape(
    val id: String,
    val name: String,
    val svg: String,
    val params: ShapeParams,
)

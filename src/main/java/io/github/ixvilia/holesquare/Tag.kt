package io.github.ixvilia.holesquare

object Tag {
    const val NAME = "HoleSquare"
}

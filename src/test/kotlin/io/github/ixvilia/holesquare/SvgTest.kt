/*
 * Tests, run under Robolectric, that check the built-in hole shapes and SVG documents parsed by
 * SvgDrawable render the expected pixels. Each test gets a Drawable, draws it into a new ARGB
 * bitmap whose size it also uses as the drawable's bounds, and then samples single pixels. It
 * checks either the exact alpha or every channel within a tolerance. Because render always uses a
 * 100 by 100 viewBox and the default bitmap is 100 pixels, the sampled coordinates match the
 * document's own units.
 */
package io.github.ixvilia.holesquare

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SvgTest {
    /**
     * Bounds must be set before drawing, because a Drawable paints into its bounds and those start
     * empty.
     */
    private fun draw(d: Drawable, size: Int = 100): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, size, size)
        d.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * The !! makes a document that fails to parse end the test with a NullPointerException instead
     * of an assertion failure.
     */
    private fun render(body: String): Bitmap =
        draw(SvgDrawable.parse("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">$body</svg>""")!!)

    private fun Bitmap.alpha(x: Int, y: Int) = Color.alpha(getPixel(x, y))

    /** Asserts the pixel's colour, each channel within 40 of [argb]. */
    private fun Bitmap.assertColor(x: Int, y: Int, argb: Int) {
        val p = getPixel(x, y)
        // The shifts 24, 16, 8 and 0 pick out alpha, red, green and blue in turn. For example, an
        // alpha of 100 against 128 differs by 28 and passes.
        val ok = listOf(24, 16, 8, 0).all { shift -> Math.abs((p shr shift and 255) - (argb shr shift and 255)) <= 40 }
        assertTrue("pixel ($x, $y) is ${Integer.toHexString(p)}, not ${Integer.toHexString(argb)}", ok)
    }

    @Test
    fun builtinShapesDrawTheirMasks() {
        // NONE leaves even the centre fully transparent.
        assertEquals(0, draw(HoleShape.NONE.buildDrawable()).alpha(50, 50))
        draw(HoleShape.SQUARE.buildDrawable()).assertColor(1, 1, Color.BLACK)

        val star = draw(HoleShape.STAR.buildDrawable())
        star.assertColor(50, 50, Color.BLACK)
        star.assertColor(50, 4, Color.BLACK)
        // These two points sit between or beyond the star's points, outside the filled outline.
        assertEquals(0, star.alpha(76, 14))
        assertEquals(0, star.alpha(50, 96))

        val rounded = draw(HoleShape.ROUNDED.buildDrawable())
        rounded.assertColor(50, 50, Color.BLACK)
        rounded.assertColor(50, 1, Color.BLACK)
        // The corners fall outside the rounding, while the edge midpoint at (50, 1) is still
        // filled.
        assertEquals(0, rounded.alpha(1, 1))
        assertEquals(0, rounded.alpha(98, 98))

        val bar = draw(HoleShape.BAR.buildDrawable())
        bar.assertColor(50, 50, Color.BLACK)
        assertEquals(0, bar.alpha(50, 20))
        // The bar's side edge is soft: alpha rises from x 1 to x 7 and is low again near the far
        // edge.
        assertTrue(bar.alpha(1, 50) < bar.alpha(7, 50))
        assertTrue(bar.alpha(7, 50) in 60..200)
        assertTrue(bar.alpha(98, 50) < 60)
    }

    @Test
    fun pathDataCommands() {
        // Relative moveto with implicit linetos and numbers run together; "3e1" and ".5.5".
        val lines = render("""<path d="m10 10 30 0 0 30-30 0z"/><path d="M60 10h3e1v30h-29.5.5z"/>""")
        lines.assertColor(25, 25, Color.BLACK)
        assertEquals(0, lines.alpha(45, 25))
        lines.assertColor(65, 35, Color.BLACK)

        // S and T reflect the previous control point.
        val smooth = """<path d="M10 90 C10 70 15 60 25 60 S40 70 40 90Z"/><path d="M60 90Q60 60 75 60T90 90z"/>"""
        val explicit = """<path d="M10 90 C10 70 15 60 25 60 C35 60 40 70 40 90Z"/><path d="M60 90Q60 60 75 60Q90 60 90 90z"/>"""
        // Reflection gives the same control points as the explicit curves: (15,60) reflected about
        // (25,60) is (35,60), and (60,60) reflected about (75,60) is (90,60).
        assertTrue(render(smooth).sameAs(render(explicit)))
        // Replacing T with L changes the image, so the comparison above is not trivially true.
        assertTrue(!render(smooth).sameAs(render("""<path d="M10 90 C10 70 15 60 25 60 S40 70 40 90Z"/><path d="M60 90Q60 60 75 60L90 90z"/>""")))

        // An arc with flags run together and a radius too small, scaled up to a half disc.
        val arc = render("""<path d="M10 50a1 1 0 0180 0z"/>""")
        // The chord from (10,50) to (90,50) is 80 long, so the radius is scaled to 40 with its
        // centre at (50,50). The sweep flag then fills the upper half.
        arc.assertColor(50, 15, Color.BLACK)
        arc.assertColor(20, 40, Color.BLACK)
        assertEquals(0, arc.alpha(50, 60))
        // (12,15) is about 51.7 from the centre, which is beyond the radius of 40.
        assertEquals(0, arc.alpha(12, 15))

        // Malformed data keeps what parsed before the error.
        val broken = render("""<path d="M10 10H40V40H10Z M60 60H90V x"/>""")
        // Parsing stops at "V x", but the first square is still drawn.
        broken.assertColor(25, 25, Color.BLACK)
    }

    @Test
    fun basicShapesStrokeAndOpacity() {
        val shapes = render(
            """<rect x="10" y="10" width="30" height="30"/><circle cx="75" cy="25" r="15" fill="#ff0000"/>
            <ellipse cx="25" cy="75" rx="15" ry="8" fill="#00ff00"/><polygon points="60,60 90,60 60,90" fill="#0000ff"/>
            <line x1="60" y1="95" x2="95" y2="95" stroke="#ff0000" stroke-width="4"/>""",
        )
        shapes.assertColor(25, 25, Color.BLACK)
        shapes.assertColor(75, 25, Color.RED)
        // (62,12) is about 18.4 from the circle's centre at (75,25), which is outside r 15.
        assertEquals(0, shapes.alpha(62, 12))
        shapes.assertColor(37, 75, Color.GREEN)
        // The ellipse reaches only y 83 (75 + 8).
        assertEquals(0, shapes.alpha(25, 86))
        shapes.assertColor(65, 65, Color.BLUE)
        // Here x + y is 170, past the hypotenuse x + y = 150.
        assertEquals(0, shapes.alpha(85, 85))
        // The line has only a stroke, and its width of 4 covers y 93 to 97.
        shapes.assertColor(80, 95, Color.RED)

        val outline = render("""<rect x="10" y="10" width="80" height="80" fill="none" stroke="#0000ff" stroke-width="6"/>""")
        // A stroke is centred on the edge, so it covers x 7 to 13, and fill none leaves the inside
        // empty.
        outline.assertColor(10, 50, Color.BLUE)
        assertEquals(0, outline.alpha(50, 50))

        val grouped = render("""<g opacity="0.5"><rect width="50" height="100"/></g><g transform="translate(50,50)"><rect width="40" height="40"/></g>""")
        // An opacity of 0.5 on 255 gives about 128.
        grouped.assertColor(25, 50, Color.argb(128, 0, 0, 0))
        grouped.assertColor(70, 70, Color.BLACK)
        assertEquals(0, grouped.alpha(70, 30))

        // Transforms compose in SVG order, within a list, across nested groups and on a shape.
        for (moved in listOf(
            """<g transform="translate(50,0) scale(0.5)"><rect width="100" height="100"/></g>""",
            """<g transform="scale(0.5)"><rect width="100" height="100" transform="translate(100,0)"/></g>""",
        )) {
            // Both forms place the square at x 50..100 and y 0..50. In the first, scaling then
            // translating maps (100,100) to (100,50). In the second, (0..100) + 100 halved gives
            // 50..100.
            val shifted = render(moved)
            shifted.assertColor(75, 25, Color.BLACK)
            assertEquals(0, shifted.alpha(30, 25))
        }
        // scale(2) moves the left edge to x 20 and widens the stroke to 8, covering x 16 to 24.
        render("""<g transform="scale(2)"><rect x="10" y="10" width="30" height="30" fill="none" stroke="#0000ff" stroke-width="4"/></g>""")
            .assertColor(17, 50, Color.BLUE)

        // Opacity also scales a colour set on the same element or below it, and so does setAlpha.
        val faded = render("""<rect width="50" height="100" opacity="0.5" fill="#ff0000"/><g opacity="0.5"><rect x="50" width="50" height="100" fill="#ff0000"/></g>""")
        faded.assertColor(25, 50, Color.argb(128, 255, 0, 0))
        faded.assertColor(75, 50, Color.argb(128, 255, 0, 0))
        draw(HoleShape.ROUNDED.buildDrawable().apply { alpha = 128 }).assertColor(50, 50, Color.argb(128, 0, 0, 0))
    }

    @Test
    fun gradients() {
        val defs = """<defs>
            <linearGradient id="down" x1="0%" y1="0%" x2="0%" y2="100%">
              <stop offset="0%" stop-color="#ff0000"/><stop offset="100%" style="stop-color:#0000ff;stop-opacity:1"/>
            </linearGradient>
            <linearGradient id="turned" xlink:href="#down" gradientUnits="userSpaceOnUse" x1="0" y1="0" x2="100" y2="0" gradientTransform="rotate(90)"/>
            <radialGradient id="spot" cx="25%" cy="25%" r="25%"><stop offset="0" stop-color="#ff0000"/><stop offset="1" stop-color="#0000ff"/></radialGradient>
            <linearGradient id="moved" xlink:href="#down" gradientUnits="userSpaceOnUse" y2="100" gradientTransform="translate(0,50) scale(1,0.5)"/>
            <linearGradient id="half" xlink:href="#down" x2="100%" y2="0%" gradientTransform="scale(0.5)"/>
            <radialGradient id="dot" xlink:href="#spot" r="0"/>
            </defs>"""
        // "turned" takes its stops from "down". Its horizontal vector rotated by 90 degrees points
        // downward, so both gradients give red at the top and blue at the bottom.
        for (id in listOf("down", "turned")) {
            val linear = render("""$defs<rect width="100" height="100" style="fill:url('#$id')"/>""")
            linear.assertColor(10, 1, Color.RED)
            linear.assertColor(90, 1, Color.RED)
            linear.assertColor(10, 98, Color.BLUE)
        }
        val radial = render("""$defs<rect width="100" height="100" fill="url(#spot)"/>""")
        radial.assertColor(25, 25, Color.RED)
        radial.assertColor(75, 75, Color.BLUE)
        // (25,55) is 30 from the centre at (25,25), which is past the radius of 25, so the last
        // stop colour is used.
        radial.assertColor(25, 55, Color.BLUE)

        // A transform list acts in order and in gradient space; a zero radius leaves the fill out.
        val moved = render("""$defs<rect width="100" height="100" fill="url(#moved)"/>""")
        // The scale applies first, then the translate, so y' = 50 + 0.5y and the gradient runs
        // from y 50 to y 100. Above y 50 the fill stays red.
        moved.assertColor(50, 45, Color.RED)
        moved.assertColor(50, 98, Color.BLUE)
        val half = render("""$defs<rect x="50" width="50" height="100" fill="url(#half)"/>""")
        // Bounding-box units scaled by 0.5 make the gradient span the first half of the box, which
        // is x 50 to 75.
        half.assertColor(52, 50, Color.RED)
        half.assertColor(90, 50, Color.BLUE)
        val dot = render("""$defs<rect width="50" height="100" fill="url(#dot)"/><rect x="50" width="50" height="100"/>""")
        // A zero radius leaves this rect undrawn, while its neighbour still renders.
        assertEquals(0, dot.alpha(25, 50))
        dot.assertColor(75, 50, Color.BLACK)
    }

    @Test
    fun unusableDocumentsGiveNull() {
        // The document is cut off inside a tag.
        assertNull(SvgDrawable.parse("<svg><rect width=\"1\""))
        // A group with no shapes gives null, not an empty drawable.
        assertNull(SvgDrawable.parse("""<svg viewBox="0 0 10 10"><g fill="#000"/></svg>"""))
    }
}

package io.github.ixvilia.holesquare

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.annotation.Config as RoboConfig

@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w1264dp-h2000dp-mdpi")
class HoleOverlayServiceTest {
    private val controller = Robolectric.buildService(HoleOverlayService::class.java).create()
    private val windows: ShadowWindowManagerImpl =
        Shadow.extract(controller.get().getSystemService(WindowManager::class.java))

    private fun alphaAt(view: View, vararg points: Int): List<Int> {
        val metrics = view.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return points.toList().chunked(2).map { (x, y) -> Color.alpha(bitmap.getPixel(x, y)) }
    }

    @Test
    fun overlayDrawsTheConfiguredMaskAndFollowsChanges() {
        val view = windows.views.single()
        // Default square: 82 px centred on (632, 76) moved 2 px down, so 591..672 x 37..118.
        assertEquals(listOf(255, 255, 255, 0, 0), alphaAt(view, 632, 78, 592, 38, 672, 118, 674, 78, 632, 121))

        Config.write(view.context, HoleConfig(HoleShape.STAR.id, mapOf(HoleShape.STAR to ShapeParams(200, 0, 100))))
        shadowOf(Looper.getMainLooper()).idle()
        // Star in 532..731 x 76..275: black at its centre, clear where the square was and between its points.
        assertEquals(listOf(255, 0, 0), alphaAt(view, 632, 186, 600, 78, 632, 266))

        controller.destroy()
        assertEquals(emptyList<View>(), windows.views)
    }

    @Test
    fun holeRectangleComesFromTheSystemPropertyElseFallback() {
        val view = windows.views.single()
        ShadowSystemProperties.override("ro.oplus.display.screenhole.positon", "100,200,140,240")
        assertEquals(listOf(255, 0), alphaAt(view, 120, 222, 632, 78))
        ShadowSystemProperties.override("ro.oplus.display.screenhole.positon", "100,200,x")
        assertEquals(listOf(0, 255), alphaAt(view, 120, 222, 632, 78))
    }

    @Test
    fun rotationTurnsTheMaskWithTheDisplay() {
        val view = windows.views.single()
        RuntimeEnvironment.setQualifiers("+land")
        val display = view.context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        shadowOf(display).setRotation(Surface.ROTATION_90)
        // 90 takes natural (x, y) to (y, h - x): the hole centre (632, 78) lands on (78, 1264 - 632).
        assertEquals(listOf(255, 0), alphaAt(view, 78, 632, 632, 78))
    }
}

/*
 * Finds where the display's punch-hole is and which way the screen is turned. The hole's bounding
 * rectangle comes from a system property read through reflection; if the property is missing or
 * invalid, a fixed rectangle is used instead. The rectangle can be turned into an inscribed
 * circle, and a separate circle built from measured constants is also available. Screen width and
 * rotation are read from Android's display APIs, and each falls back to a fixed value when no
 * usable value comes back.
 */
package io.github.ixvilia.holesquare

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface

/**
 * Reads the OEM punch-hole ("notch") rectangle — the screen-pixel bounding box of the
 * cutout — from ColorOS's system property: `"left,top,right,bottom"` in pixels.
 *
 * The fallback is `596,40,668,112` → a 72x72 rect centred at (632, 76).
 */
object HoleGeometry {
    /**
     * The property key is used exactly as spelled here.
     */
    private const val PROP = "ro.oplus.display.screenhole.positon"

    // Fallback if the property is unreadable.
    private val FALLBACK = intArrayOf(596, 40, 668, 112)

    // Screen width used when the display metrics report none.
    private const val FALLBACK_SCREEN_WIDTH = 1264

    // Hole diameter / centre measured on the device (may differ from the system property).
    const val MEASURED_HOLE_DIAMETER_PX = 82   // ≈ measured diameter in pixels
    /**
     * The measured centre lies 2 px below the fallback rectangle's centre Y of 76.
     */
    const val MEASURED_CENTER_X = 632f         // measured hole centre X
    const val MEASURED_CENTER_Y = 78f          // measured hole centre Y

    /** [left, top, right, bottom] in screen pixels. Property, else fallback. */
    fun readRect(): IntArray {
        // SystemProperties is not public API, so it is reached by reflection; any Throwable is
        // swallowed and the method falls through to the fallback.
        try {
            val cls = Class.forName("android.os.SystemProperties")
            val get = cls.getMethod("get", String::class.java, String::class.java)
            // An unset property comes back as the "" default, and a non-String result becomes
            // null; both skip straight to the fallback.
            val raw = get.invoke(null, PROP, "") as? String
            if (!raw.isNullOrBlank()) {
                // The text is split on commas or colons, and pieces that are not integers are
                // dropped. For example, "596,40,668,112" gives [596, 40, 668, 112]. Because pieces
                // are dropped, a stray non-number shifts the later values into earlier slots, and
                // any values past the fourth are ignored.
                val n = raw.split(',', ':').mapNotNull { it.trim().toIntOrNull() }
                // The rectangle is accepted only if right is greater than left and bottom is
                // greater than top, so it has a positive width and height.
                if (n.size >= 4 && n[2] > n[0] && n[3] > n[1]) return intArrayOf(n[0], n[1], n[2], n[3])
            }
        } catch (_: Throwable) {}
        // A clone is returned so that a caller changing the array cannot alter FALLBACK.
        return FALLBACK.clone()
    }

    /**
     * The panel's current width in pixels from the display metrics, or [FALLBACK_SCREEN_WIDTH]
     * if it reports none.
     */
    fun screenWidthPx(context: Context): Int =
        context.resources.displayMetrics.widthPixels.takeIf { it > 0 } ?: FALLBACK_SCREEN_WIDTH

    /** Circle [cx, cy, r] inscribed in the hole rectangle, in pixels. */
    fun holeCircle(rect: IntArray): FloatArray {
        // For the fallback rectangle, cx = (596+668)/2 = 632, cy = 76 and r = min(72, 72)/2 = 36.
        // A rectangle that is not square uses its shorter side for the radius.
        val cx = (rect[0] + rect[2]) / 2f
        val cy = (rect[1] + rect[3]) / 2f
        val r = minOf(rect[2] - rect[0], rect[3] - rect[1]) / 2f
        return floatArrayOf(cx, cy, r)
    }

    /**
     * The measured hole circle expressed as [cx, cy, r] in pixels, using the measured device
     * diameter [MEASURED_HOLE_DIAMETER_PX] (centred at ([MEASURED_CENTER_X], [MEASURED_CENTER_Y])).
     */
    fun measuredHoleCircle(): FloatArray =
        floatArrayOf(MEASURED_CENTER_X, MEASURED_CENTER_Y, MEASURED_HOLE_DIAMETER_PX / 2f)

    /**
     * For the fallback rectangle this gives "72x72 @ (596, 40)".
     */
    fun describe(rect: IntArray): String =
        "${rect[2] - rect[0]}x${rect[3] - rect[1]} @ (${rect[0]}, ${rect[1]})"

    /** Current rotation of the default display as a Surface.ROTATION_* value (0 = 竖屏). Defaults to 0 if unreadable. */
    fun rotation(context: Context): Int = try {
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: 0
    } catch (_: Throwable) { 0 }

    /** True only in 竖屏 (rotation 0). */
    fun isUpright(context: Context): Boolean = rotation(context) == Surface.ROTATION_0

    /** Rotation in degrees (0/90/180/270) for orienting the drawable. */
    fun rotationDegrees(context: Context): Int = when (rotation(context)) {
        // Any unrecognised rotation value maps to 0.
        Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0
    }
}

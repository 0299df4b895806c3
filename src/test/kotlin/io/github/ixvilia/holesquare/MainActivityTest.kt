package io.github.ixvilia.holesquare

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.all() = views(window.decorView)
    private fun Activity.click(label: String) =
        all().filterIsInstance<Button>().first { it.text == label && it.isShown }.performClick()
    private fun Activity.fields() = all().filterIsInstance<EditText>()

    @Test
    fun settingsScreenEditsAndSavesTheConfig() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(HoleShape.STAR.label)
        assertEquals(HoleShape.STAR.id, Config.read(activity).selection)

        val (size, offsetX, offsetY) = activity.fields()
        size.setText("5000")
        offsetX.setText("-9")
        offsetY.setText("x")
        activity.click("应用")
        val clamped = ShapeParams(HoleConfig.MAX_SIZE_PX, -9, HoleConfig.STAR_DEFAULT_OFFSET_Y_PX)
        assertEquals(clamped, Config.read(activity).params)
        assertEquals(clamped, Config.queryOrNull(activity)!!.params)
        assertEquals("400", activity.fields()[0].text.toString())

        activity.click("添加自定义")
        val custom = Config.read(activity).selectedCustom!!
        assertEquals("自定义 1", custom.name)
        assertEquals(HoleConfig.TEMPLATE_SVG, Config.queryOrNull(activity)!!.svg)

        val svg = activity.fields()[3]
        svg.setText("<svg")
        activity.click("应用")
        assertEquals("SVG 无法解析，未保存", ShadowToast.getTextOfLatestToast())
        assertEquals(HoleConfig.TEMPLATE_SVG, Config.read(activity).svg)
        val good = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect width="10" height="10"/></svg>"""
        activity.fields()[3].setText(good)
        activity.click("应用")
        assertEquals(good, Config.read(activity).svg)
        assertEquals(good, Config.queryOrNull(activity)!!.svg)

        activity.click("删除自定义")
        assertEquals(HoleShape.DEFAULT.id, Config.read(activity).selection)
        assertEquals(emptyList<CustomShape>(), Config.read(activity).customs)
        assertEquals(HoleShape.DEFAULT.id, Config.queryOrNull(activity)!!.selection)
        assertEquals(HoleShape.DEFAULT.label, activity.all().filterIsInstance<RadioButton>().single { it.isChecked }.text)
    }

    @Test
    fun overlayButtonStartsServiceOrAsksForPermission() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowSettings.setCanDrawOverlays(false)
        activity.click("启动遮罩")
        val ask = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:${activity.packageName}", ask.dataString)
        assertNull(shadowOf(activity.application).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        activity.click("启动遮罩")
        assertEquals(HoleOverlayService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
    }
}

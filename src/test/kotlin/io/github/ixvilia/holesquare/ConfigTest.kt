package io.github.ixvilia.holesquare

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun writtenConfigComesBackFromReadAndProvider() {
        val star = ShapeParams(150, -5, 7)
        Config.write(context, HoleConfig(HoleShape.STAR.id, mapOf(HoleShape.STAR to star)))
        assertEquals(HoleShape.STAR.id, Config.read(context).selection)
        assertEquals(star, Config.read(context).builtinParams[HoleShape.STAR])
        assertEquals(HoleConfig.defaultParamsFor(HoleShape.BAR), Config.read(context).builtinParams[HoleShape.BAR])
        val builtin = Config.queryOrNull(context)!!
        assertEquals(HoleShape.STAR.id, builtin.selection)
        assertEquals(star, builtin.params)

        val custom = CustomShape("c1", "mine", HoleConfig.TEMPLATE_SVG, ShapeParams(90, 1, -1))
        Config.write(context, HoleConfig("c1", customs = listOf(custom)))
        assertEquals(listOf(custom), Config.read(context).customs)
        val served = Config.queryOrNull(context)!!
        assertEquals("c1", served.selection)
        assertEquals(HoleConfig.TEMPLATE_SVG, served.svg)
        assertEquals(custom.params, served.params)
    }

    @Test
    fun legacyCustomSvgMigratesToOneSelectedCustom() {
        prefs.edit().putString(Config.KEY_SELECTION, "custom").putString("svg", HoleConfig.TEMPLATE_SVG).commit()
        val config = Config.read(context)
        assertEquals(1, config.customs.size)
        assertEquals("自定义 1", config.label)
        assertEquals(HoleConfig.TEMPLATE_SVG, config.svg)
        assertEquals(HoleConfig.defaultParams(), config.params)

        prefs.edit().putString(Config.KEY_SELECTION, "custom").putString("svg", " ").commit()
        assertEquals(HoleShape.DEFAULT.id, Config.read(context).selection)
    }

    @Test
    fun customsJsonIsCheckedAndClamped() {
        prefs.edit().putString(
            Config.KEY_CUSTOMS,
            """[{"id":" ","name":"skipped"},5,{"id":"a","name":"","svg":"x","size":900,"ox":-300,"oy":300},{"id":"b"}]""",
        ).putString(Config.KEY_SELECTION, "a").commit()
        val customs = Config.read(context).customs
        assertEquals(
            listOf(
                CustomShape("a", "未命名", "x", ShapeParams(400, -200, 200)),
                CustomShape("b", "未命名", "", ShapeParams(139, 0, 2)),
            ),
            customs,
        )
        prefs.edit().putString(Config.KEY_CUSTOMS, "{not json").commit()
        assertEquals(emptyList<CustomShape>(), Config.read(context).customs)
    }

    @Test
    fun selectionOfDeletedCustomFallsBackToDefault() {
        prefs.edit().putString(Config.KEY_SELECTION, "gone").commit()
        assertEquals(HoleShape.DEFAULT.id, Config.read(context).selection)
        assertEquals(HoleShape.DEFAULT.id, Config.queryOrNull(context)!!.selection)
    }
}

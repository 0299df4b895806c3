/*
 * The settings screen and the app's start. It shows where the hole is, lists the built-in and
 * custom shapes, and edits the selected shape's size, offsets and (for a custom) SVG. Every change
 * goes through HoleConfig's own calls, is saved with Config.write and read back with Config.read,
 * so the screen always shows what is stored. Views are built in code with framework widgets.
 */
package io.github.ixvilia.holesquare

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    private lateinit var config: HoleConfig
    private lateinit var choices: RadioGroup
    private lateinit var sizeField: EditText
    private lateinit var offsetXField: EditText
    private lateinit var offsetYField: EditText
    private lateinit var svgField: EditText
    private lateinit var preview: ImageView
    private lateinit var deleteButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = Config.read(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        root.addView(TextView(this).apply {
            text = "挖孔位置：" + HoleGeometry.describe(HoleGeometry.readRect())
        })
        choices = RadioGroup(this)
        root.addView(choices)
        sizeField = numberRow(root, "尺寸 (px)")
        offsetXField = numberRow(root, "水平偏移 (px)")
        offsetYField = numberRow(root, "垂直偏移 (px)")
        svgField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
        }
        root.addView(svgField)
        root.addView(button("应用") { apply() })
        root.addView(button("添加自定义") { addCustom() })
        deleteButton = button("删除自定义") {
            save(config.copy(customs = config.customs.filter { it.id != config.selection }))
        }
        root.addView(deleteButton)
        root.addView(button("启动遮罩") { startOverlay() })
        preview = ImageView(this)
        root.addView(preview)
        setContentView(ScrollView(this).apply { addView(root) })
        refresh()
    }

    private fun numberRow(root: LinearLayout, label: String): EditText {
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        root.addView(LinearLayout(this).apply {
            addView(TextView(this@MainActivity).apply { text = label })
            addView(field)
        })
        return field
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    /** Saves [next], then shows what Config.read gives back (a deleted custom's selection falls back there). */
    private fun save(next: HoleConfig) {
        Config.write(this, next)
        config = Config.read(this)
        refresh()
    }

    private fun refresh() {
        choices.removeAllViews()
        val entries = HoleShape.entries.map { it.id to it.label } + config.customs.map { it.id to it.name }
        for ((id, name) in entries) {
            choices.addView(RadioButton(this).apply {
                text = name
                isChecked = id == config.selection
                setOnClickListener { save(config.copy(selection = id)) }
            })
        }
        sizeField.setText(config.sizePx.toString())
        offsetXField.setText(config.offsetXPx.toString())
        offsetYField.setText(config.offsetYPx.toString())
        val custom = config.selectedCustom
        svgField.setText(config.svg)
        svgField.visibility = if (custom != null) View.VISIBLE else View.GONE
        deleteButton.visibility = svgField.visibility
        preview.setImageDrawable(
            if (custom != null) SvgDrawable.parse(custom.svg) else HoleShape.fromId(config.selection).buildDrawable(),
        )
        preview.layoutParams = LinearLayout.LayoutParams(config.sizePx, config.sizePx)
    }

    /** Clamps and saves the numbers (an empty or non-number field keeps its value) and, for a custom, a parsable SVG. */
    private fun apply() {
        val old = config.params
        var next = config.withParams(
            ShapeParams(
                HoleConfig.clampSize(sizeField.text.toString().trim().toIntOrNull() ?: old.sizePx),
                HoleConfig.clampOffset(offsetXField.text.toString().trim().toIntOrNull() ?: old.offsetXPx),
                HoleConfig.clampOffset(offsetYField.text.toString().trim().toIntOrNull() ?: old.offsetYPx),
            ),
        )
        val svg = svgField.text.toString()
        if (config.selectedCustom != null && svg != config.svg) {
            if (SvgDrawable.parse(svg) != null) next = next.withSvg(svg)
            else Toast.makeText(this, "SVG 无法解析，未保存", Toast.LENGTH_SHORT).show()
        }
        save(next)
    }

    private fun addCustom() {
        val custom = CustomShape(
            id = Config.newId(),
            name = "自定义 ${config.customs.size + 1}",
            svg = HoleConfig.TEMPLATE_SVG,
            params = HoleConfig.defaultParams(),
        )
        save(config.copy(selection = custom.id, customs = config.customs + custom))
    }

    private fun startOverlay() {
        if (Settings.canDrawOverlays(this)) {
            startService(Intent(this, HoleOverlayService::class.java))
        } else {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }
}

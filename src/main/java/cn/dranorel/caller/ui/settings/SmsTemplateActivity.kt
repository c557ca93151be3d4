/*
 * Edits the stored SMS template: onCreate loads it into the text field, each of three preset views
 * replaces the field's text when tapped, and save trims and writes the text back before closing.
 * Presets change only the field, so nothing is persisted until save is pressed.
 */
package cn.dranorel.caller.ui.settings

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.dranorel.caller.App
import cn.dranorel.caller.R

class SmsTemplateActivity : AppCompatActivity() {

    private val prefs by lazy { App.instance.prefs }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_template)

        // Leaving through back discards any unsaved edits or applied preset.
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        // 加载已保存的模板
        val etTemplate = findViewById<EditText>(R.id.et_template)
        etTemplate.setText(prefs.smsTemplate)

        // 预设模板
        listOf(
            R.id.tpl1 to "您好，刚才给您致电未接通，方便时请回电，谢谢！",
            R.id.tpl2 to "您好，我是${prefs.companyName}的工作人员，刚与您联系未接通，如有需要请回电。",
            R.id.tpl3 to "感谢您的接听，如有疑问欢迎随时联系我们。"
        ).forEach { (id, text) ->
            findViewById<TextView>(id).setOnClickListener {
                etTemplate.setText(text)
                Toast.makeText(this, "已应用模板", Toast.LENGTH_SHORT).show()
            }
        }

        // 保存
        findViewById<android.widget.Button>(R.id.btn_save).setOnClickListener {
            // Trimmed before storing, so whitespace-only input saves an empty template.
            prefs.smsTemplate = etTemplate.text.toString().trim()
            Toast.makeText(this, "模板已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}

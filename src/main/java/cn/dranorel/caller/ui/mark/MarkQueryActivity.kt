/*
 * Lets the user enter a phone number, checks it, and opens MarkResultActivity with the number as
 * its "phone" extra. onCreate wires the back button, the input border and the query button before
 * it handles a number passed in by the launching intent. A query keeps only the digits and
 * launches for lengths 7 to 12. Shorter numbers get an explanatory dialog and longer ones a toast.
 */
package cn.dranorel.caller.ui.mark

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.dranorel.caller.R
import cn.dranorel.caller.databinding.ActivityMarkQueryBinding

class MarkQueryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMarkQueryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarkQueryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupInputFocusBorder()
        setupQueryButton()

        // A caller-supplied "phone" extra opens the result screen at once, on the first creation
        // only (not when recreated). It is not digit-stripped or length-checked the way typed
        // input is.
        val initPhone = intent.getStringExtra("phone") ?: ""
        if (initPhone.isNotEmpty() && savedInstanceState == null) {
            binding.etPhone.setText(initPhone)
            launchResult(initPhone)
        }
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener { finish() }
    }

    private fun setupInputFocusBorder() {
        // Swaps the field's background between the focused and unfocused drawables as focus moves.
        binding.etPhone.setOnFocusChangeListener { _, hasFocus ->
            binding.etPhone.setBackgroundResource(
                if (hasFocus) R.drawable.bg_mark_input_focused else R.drawable.bg_mark_input
            )
        }
    }

    private fun setupQueryButton() {
        binding.btnQuery.setOnClickListener {
            val raw = binding.etPhone.text?.toString()?.trim() ?: ""
            // Every non-digit is removed before the length checks, so "138-0013 8000" becomes
            // "13800138000", which has 11 digits and is launched.
            val phone = raw.replace("[^\\d]".toRegex(), "")

            when {
                phone.isEmpty() -> {
                    Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show()
                }
                // Numbers under 7 digits are not queried. The dialog only explains that they may
                // be service or short numbers, and it just dismisses.
                phone.length < 7 -> {
                    showServiceNumberDialog(phone)
                }
                phone.length > 12 -> {
                    Toast.makeText(this, "号码过长，请输入 7-12 位手机号或座机号", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    launchResult(phone)
                }
            }
        }
    }

    private fun showServiceNumberDialog(phone: String) {
        AlertDialog.Builder(this)
            .setTitle("号码格式提示")
            .setMessage(
                "「$phone」位数较少，可能是服务热线（如10086、12306）或企业短号。\n\n" +
                "此类号码不在手机标记查询范围内，建议查询完整的手机号（11位）或固话号码（7-12位）。"
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * This screen is not finished here, so it stays beneath the result screen and the user can
     * come back to run another query.
     */
    private fun launchResult(phone: String) {
        val intent = Intent(this, MarkResultActivity::class.java)
        intent.putExtra("phone", phone)
        startActivity(intent)
    }
}

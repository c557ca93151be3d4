/*
 * Lets the user add customers by hand to one local task, given by the task_id extra, and closes at
 * once if that extra is missing or not positive. On the main thread, the phone input is reduced to
 * digits and its length is checked. A coroutine on the IO dispatcher then checks for a duplicate
 * phone in the task, inserts the row with source "manual", and refreshes the task's total count.
 * It switches back to Main to report the result. The two buttons differ only in whether the form
 * is cleared for another entry or the activity returns RESULT_OK and finishes.
 */
package cn.dranorel.caller.ui.localtask

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.LocalCustomer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddCustomerActivity : AppCompatActivity() {

    /**
     * Zero means no task. onCreate replaces it from the intent before any button is wired.
     */
    private var taskId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer)

        taskId = intent.getIntExtra("task_id", 0)
        if (taskId <= 0) {
            finish()
            return
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_add).setOnClickListener {
            addCustomer(false)
        }

        findViewById<Button>(R.id.btn_add_continue).setOnClickListener {
            addCustomer(true)
        }
    }

    private fun addCustomer(continueAdd: Boolean) {
        val phoneStr = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        // Strips every non-digit, so "138-0013 8000" becomes "13800138000". A leading "+" is
        // dropped but the digits after it are kept.
        val phone = phoneStr.replace(Regex("[^0-9]"), "")
        val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
        val remark = findViewById<EditText>(R.id.et_remark).text.toString().trim()

        // Fewer than seven digits is rejected before any database work starts.
        if (phone.length < 7) {
            Toast.makeText(this, "请输入正确的号码", Toast.LENGTH_SHORT).show()
            return
        }

        // This scope is not tied to the activity's lifecycle, so the work is not cancelled when
        // the activity finishes.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = App.instance.database.localCustomerDao()
            // If the phone is already counted in this task, the method shows a toast and stops
            // without writing anything.
            if (dao.existsInTask(taskId, phone) > 0) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@AddCustomerActivity, "该号码已在此任务中", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

            val customer = LocalCustomer(
                localTaskId = taskId,
                phone = phone,
                name = name,
                remark = remark,
                source = "manual"
            )
            dao.insert(customer)

            // Runs after the insert so the stored total includes the new customer.
            App.instance.database.localTaskDao().refreshTotalCount(taskId)

            withContext(Dispatchers.Main) {
                Toast.makeText(this@AddCustomerActivity, "添加成功", Toast.LENGTH_SHORT).show()
                if (continueAdd) {
                    findViewById<EditText>(R.id.et_phone).setText("")
                    findViewById<EditText>(R.id.et_name).setText("")
                    findViewById<EditText>(R.id.et_remark).setText("")
                    // Focus goes back to the phone field so the next number can be typed straight
                    // away.
                    findViewById<EditText>(R.id.et_phone).requestFocus()
                } else {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
}

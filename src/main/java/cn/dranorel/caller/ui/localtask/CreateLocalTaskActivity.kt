/*
 * Shows a form for a task name, rejects a blank name with a toast, and otherwise inserts a new
 * local task on the IO dispatcher, then returns to the main thread to confirm, report RESULT_OK
 * and close.
 */
package cn.dranorel.caller.ui.localtask

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.LocalTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateLocalTaskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_local_task)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_create).setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so "  " becomes "" and is
            // rejected.
            val name = findViewById<EditText>(R.id.et_task_name).text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "请输入任务名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled so a second tap cannot insert the task again; the activity finishes after
            // the insert.
            it.isEnabled = false
            // The database insert runs off the main thread; the toast, result and finish must wait
            // for it and run on Main.
            CoroutineScope(Dispatchers.IO).launch {
                val task = LocalTask(
                    taskName = name
                )
                App.instance.database.localTaskDao().insert(task)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CreateLocalTaskActivity, "任务创建成功", Toast.LENGTH_SHORT).show()
                    // The caller gets RESULT_OK only after a completed insert; leaving through the
                    // back button sets no result.
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
}

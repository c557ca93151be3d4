/*
 * Lets the user pick phone contacts and add them as customers of the local task given by the
 * "task_id" extra. onCreate checks the id, wires the buttons, and then either loads contacts at
 * once or asks for READ_CONTACTS, whose grant callback does the loading. The checked flags in the
 * contacts list are the selection state shared by the list rows, the select-all toggle, the button
 * label and the import. The import runs on the IO dispatcher, skips phones already in the task,
 * refreshes the task total, then shows the counts on the main thread and finishes with RESULT_OK.
 */
package cn.dranorel.caller.ui.localtask

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.LocalCustomer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportContactsActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private var taskId = 0
    private val contacts = mutableListOf<ContactItem>()
    private val selectedPhones = mutableSetOf<String>()

    data class ContactItem(
        val name: String,
        val phone: String,
        var checked: Boolean = false
    )

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires; a denial only shows a toast and leaves the list empty.
     */
    private val permLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) loadContacts() else Toast.makeText(this, "需要通讯录权限", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_contacts)

        taskId = intent.getIntExtra("task_id", 0)
        // A missing or non-positive id closes the screen before any view or permission is touched,
        // so later code can rely on taskId > 0.
        if (taskId <= 0) { finish(); return }

        listView = findViewById(R.id.lv_contacts)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_select_all).setOnClickListener { toggleSelectAll() }
        findViewById<Button>(R.id.btn_import).setOnClickListener { doImport() }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        } else {
            permLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    private fun loadContacts() {
        // Clearing first makes a repeated load replace the list rather than append to it.
        contacts.clear()
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        )

        val seenPhones = mutableSetOf<String>()
        cursor?.use {
            while (it.moveToNext()) {
                val name = it.getString(0) ?: ""
                // Keep digits only; skip short numbers and numbers already seen
                val phone = it.getString(1)?.replace("[^0-9]".toRegex(), "") ?: ""
                // Example: "(555) 123-4567" becomes "5551234567" and is kept; "112" has three
                // digits and is dropped; the same digits under a later name (rows come in name
                // order) are skipped.
                if (phone.length >= 7 && phone !in seenPhones) {
                    seenPhones.add(phone)
                    contacts.add(ContactItem(name, phone))
                }
            }
        }

        findViewById<TextView>(R.id.tv_count).text = "共 ${contacts.size} 个联系人"

        val adapter = object : ArrayAdapter<ContactItem>(
            this, android.R.layout.simple_list_item_multiple_choice, contacts
        ) {
            // Each row is rebound from the item's checked flag, so a recycled view shows the right
            // mark for its new position.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as CheckedTextView
                val item = contacts[position]
                view.text = "${item.name}  ${item.phone}"
                view.isChecked = item.checked
                return view
            }
        }

        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // The tap flips the model flag while multiple-choice mode toggles the ListView's own check
        // state, so both change together.
        listView.setOnItemClickListener { _, _, position, _ ->
            contacts[position].checked = !contacts[position].checked
            updateSelectedCount()
        }
    }

    private fun toggleSelectAll() {
        // If every item is checked this clears them all, otherwise it checks them all; on an empty
        // list all() is true but there is nothing to change.
        val allSelected = contacts.all { it.checked }
        contacts.forEach { it.checked = !allSelected }
        (listView.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        // ListView keeps its own check-state array, so it is synced here; without this, a later
        // tap could leave the view and the model out of step.
        for (i in contacts.indices) {
            listView.setItemChecked(i, contacts[i].checked)
        }
        updateSelectedCount()
    }

    private fun updateSelectedCount() {
        val count = contacts.count { it.checked }
        findViewById<Button>(R.id.btn_import).text = if (count > 0) "导入选中 ($count)" else "请选择联系人"
    }

    private fun doImport() {
        // Selection is read from the model flags, not from the ListView.
        val selected = contacts.filter { it.checked }
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择至少一个联系人", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button stops a second tap from starting another import while this one
        // runs.
        findViewById<Button>(R.id.btn_import).isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            val dao = App.instance.database.localCustomerDao()
            var added = 0
            var skipped = 0
            for (c in selected) {
                // Duplicates are matched per task on the digits-only phone; the check and the
                // insert are separate calls for each contact.
                if (dao.existsInTask(taskId, c.phone) > 0) {
                    skipped++
                    continue
                }
                val customer = LocalCustomer(
                    localTaskId = taskId,
                    phone = c.phone,
                    name = c.name,
                    source = "contacts"
                )
                dao.insert(customer)
                added++
            }
            // The total is recalculated once, after all inserts.
            App.instance.database.localTaskDao().refreshTotalCount(taskId)
            // UI work must return to the main thread; RESULT_OK is set even when every selected
            // contact was skipped.
            withContext(Dispatchers.Main) {
                Toast.makeText(this@ImportContactsActivity, "导入成功 $added 个，跳过重复 $skipped 个", Toast.LENGTH_LONG).show()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}

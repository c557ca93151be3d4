/*
 * Collects phone numbers for one local task, typed in or loaded from a text/CSV file or an xlsx
 * workbook, shows a live count, and stores the new ones in the database. A picked file is read
 * into the same edit box the user types into, so every number goes through parsePhones. The import
 * button parses the box again, applies the limit and passes the list to doImport. doImport writes
 * on the IO dispatcher, then returns to the main thread to report the result and finish. taskId is
 * read from the intent in onCreate, before any listener can fire.
 */
package cn.dranorel.caller.ui.localtask

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.local.entity.LocalCustomer
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class BatchImportActivity : AppCompatActivity() {

    /**
     * Both the live preview and the import button check this cap, but only the import button
     * refuses a list that exceeds it.
     */
    private val MAX_NUMBERS = 5000
    /**
     * Stays 0 until onCreate reads the extra; the activity finishes on a non-positive id, so
     * doImport only ever sees a positive one.
     */
    private var taskId = 0

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the result API requires.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        try {
            // A null type becomes an empty string, leaving the name suffix as the only Excel hint.
            val mime = contentResolver.getType(uri) ?: ""
            val uriStr = uri.toString().lowercase()
            // This flag only gates the two signature checks below; a file flagged as Excel whose
            // bytes match neither signature is still read as text.
            val isExcel = mime.contains("spreadsheet") || mime.contains("excel") ||
                    mime.contains("openxmlformats") || mime.contains("ms-excel") ||
                    uriStr.endsWith(".xlsx") || uriStr.endsWith(".xls")
            // The buffered wrapper supplies mark/reset, so peeking at two bytes does not consume
            // them before parseXlsx or the reader; if no stream can be opened, the pick is dropped
            // without a message.
            val input = BufferedInputStream(contentResolver.openInputStream(uri) ?: return@registerForActivityResult)
            // The stream is closed however reading ends.
            val content = input.use {
                // The label alone can't tell: a csv often carries the legacy Excel type or name.
                // Only a zip ("PK") is an xlsx; a legacy binary .xls (OLE2, D0 CF) can't be read here.
                val head = ByteArray(2).also { input.mark(2); input.read(it); input.reset() }
                // Thrown inside the try, so it ends up as the failure toast below.
                if (isExcel && head[0] == 0xD0.toByte() && head[1] == 0xCF.toByte()) throw IOException("不支持旧版 .xls，请另存为 .xlsx 或 .csv")
                if (isExcel && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
                    parseXlsx(input)
                } else {
                    // No charset is given, so the platform default (UTF-8 on Android) decodes the
                    // file.
                    val reader = BufferedReader(InputStreamReader(input))
                    val text = reader.readText()
                    reader.close()
                    text
                }
            }
            // setText fires the TextWatcher, so the preview line updates as well.
            findViewById<EditText>(R.id.et_numbers).setText(content)
            // This counts distinct valid numbers and does not check them against MAX_NUMBERS.
            findViewById<TextView>(R.id.tv_file_info).text = "文件已加载，识别到 ${parsePhones(content).size} 个号码"
        } catch (e: Exception) {
            // This covers open, signature, parse and decode errors alike, and the edit box keeps
            // its previous text.
            Toast.makeText(this, "文件读取失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_import)

        taskId = intent.getIntExtra("task_id", 0)
        if (taskId <= 0) { finish(); return }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        val etNumbers = findViewById<EditText>(R.id.et_numbers)
        val tvPreview = findViewById<TextView>(R.id.tv_preview)

        etNumbers.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val list = parsePhones(s?.toString() ?: "")
                // For example, 5001 distinct numbers show the count followed by the over-limit
                // note.
                tvPreview.text = "识别到 ${list.size} 个号码" + if (list.size > MAX_NUMBERS) "（超出上限$MAX_NUMBERS）" else ""
            }
        })

        findViewById<Button>(R.id.btn_pick_file).setOnClickListener {
            filePicker.launch(arrayOf("text/*", "text/csv", "text/plain", "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/octet-stream", "*/*"))
        }

        findViewById<Button>(R.id.btn_import).setOnClickListener {
            val allText = etNumbers.text.toString()
            // Parsed again from the current text rather than reused from the preview, so the list
            // always matches what is in the box.
            val phones = parsePhones(allText)
            if (phones.isEmpty()) { Toast.makeText(this, "没有识别到有效号码", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (phones.size > MAX_NUMBERS) {
                Toast.makeText(this, "最多支持${MAX_NUMBERS}个号码，当前${phones.size}个", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            doImport(phones)
        }
    }

    private fun parsePhones(text: String): List<String> {
        // Runs of newlines, commas, semicolons, their full-width forms and whitespace each act as
        // one separator, so "a,, b" yields two parts.
        val parts = text.split(Regex("[\\n\\r,;，；\\s]+"))
        val seen = mutableSetOf<String>()
        val result = mutableListOf<String>()
        for (p in parts) {
            // Each part loses every non-digit, so "+86-138-0013-8000" becomes 8613800138000; "138
            // 0013 8000" is first split on spaces into pieces that are all too short.
            val clean = p.trim().replace(Regex("[^0-9]"), "")
            // Only 7 to 15 digits are kept, and the first occurrence wins, so the output keeps
            // input order without duplicates.
            if (clean.length in 7..15 && !seen.contains(clean)) {
                seen.add(clean)
                result.add(clean)
            }
        }
        return result
    }

    // Reads the first column of the first worksheet, resolving shared strings.
    private fun parseXlsx(input: InputStream): String {
        // One trimmed value per line, so parsePhones later splits them on newlines.
        val sb = StringBuilder()
        try {
            // Zip entries arrive in archive order, and the shared strings may come after the
            // sheet, so the sheet text is stored and parsed only after the loop.
            val zis = java.util.zip.ZipInputStream(input)
            val sharedStrings = mutableListOf<String>()
            var sheetXml: String? = null

            var entry = zis.nextEntry
            while (entry != null) {
                when (entry.name) {
                    "xl/sharedStrings.xml" -> {
                        val xml = zis.bufferedReader().readText()
                        val factory = XmlPullParserFactory.newInstance()
                        val parser = factory.newPullParser()
                        parser.setInput(java.io.StringReader(xml))
                        var eventType = parser.eventType
                        var inT = false
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            when (eventType) {
                                // An <si> start opens an empty entry, and text inside <t> is
                                // appended to the newest one.
                                XmlPullParser.START_TAG -> if (parser.name == "t") inT = true else if (parser.name == "si") sharedStrings.add("")
                                // Each <si> item is one entry, its <t> texts (rich-text runs) joined,
                                // in document order, which is the order "s" cells index into.
                                XmlPullParser.TEXT -> if (inT) sharedStrings[sharedStrings.lastIndex] += parser.text ?: ""
                                XmlPullParser.END_TAG -> if (parser.name == "t") inT = false
                            }
                            eventType = parser.next()
                        }
                    }
                    "xl/worksheets/sheet1.xml" -> { sheetXml = zis.bufferedReader().readText() }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
            zis.close()

            sheetXml?.let { xml ->
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                parser.setInput(java.io.StringReader(xml))
                var eventType = parser.eventType
                var inRow = false
                // Counts the <c> elements within the current row and ignores each cell's
                // reference, so the column read is whichever cell comes first in that row's XML.
                var colIdx = 0
                var cellType = ""
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            when (parser.name) {
                                "row" -> { inRow = true; colIdx = 0 }
                                "c" -> { colIdx++; cellType = parser.getAttributeValue(null, "t") ?: "" }
                                "v" -> { }
                            }
                        }
                        XmlPullParser.TEXT -> {
                            // All text inside that first cell is taken; whitespace-only text
                            // between tags is dropped by the blank check.
                            if (inRow && colIdx == 1) {
                                val raw = parser.text ?: ""
                                val v = when (cellType) {
                                    "s" -> { val i = raw.toIntOrNull() ?: -1; if (i in sharedStrings.indices) sharedStrings[i] else raw }
                                    else -> raw
                                }
                                if (v.isNotBlank()) { sb.append(v.trim()); sb.appendLine() }
                            }
                        }
                        // Closing the row stops collection until the next <row> resets the column
                        // count.
                        XmlPullParser.END_TAG -> { if (parser.name == "row") inRow = false }
                    }
                    eventType = parser.next()
                }
            }
        } catch (e: Exception) {
            // A broken workbook fails the pick with the caller's toast instead of loading part of it.
            throw IOException("表格解析失败", e)
        }
        // With no sheet1.xml in the archive, this returns an empty string and the box is cleared.
        return sb.toString()
    }

    private fun doImport(phones: List<String>) {
        val btn = findViewById<Button>(R.id.btn_import)
        // Disabled so repeated taps cannot start a second import; it is never re-enabled because
        // the activity finishes.
        btn.isEnabled = false
        btn.text = "导入中..."
        // A new IO scope keeps database calls off the main thread; it is not tied to the
        // activity's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = App.instance.database.localCustomerDao()
            var added = 0
            var skipped = 0
            for (phone in phones) {
                // The list is already deduplicated, so skips come only from numbers already stored
                // for this task.
                if (dao.existsInTask(taskId, phone) > 0) { skipped++; continue }
                dao.insert(LocalCustomer(localTaskId = taskId, phone = phone, source = "batch"))
                added++
            }
            // The task's total is refreshed once, after all inserts.
            App.instance.database.localTaskDao().refreshTotalCount(taskId)
            // The toast, setResult and finish must run on the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(this@BatchImportActivity, "导入成功 $added 个，跳过重复 $skipped 个", Toast.LENGTH_LONG).show()
                // RESULT_OK tells the caller that customers may have been added.
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}

/*
 * Lists the device's newest call log entries, at most 200 and newest first, and lets the user tag
 * numbers one at a time or as a selected batch. onCreate sets up the list, starts a background
 * read of dial rules and asks for the call log permission; loadCallLog then fills the shared items
 * list, and fetchBatchMarks looks up tags for it through local stores, a cache and the server. Row
 * taps toggle selection, which updateMarkButton counts. The batch button and each row's button
 * open MarkSelectDialog, whose choice goes to submitBatchMark or submitMark. Those post reports
 * and set submitted on the affected rows, which locks them.
 */
package cn.dranorel.caller.ui.calllog

import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CallLog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.BatchMarkCheckReq
import cn.dranorel.caller.data.model.BatchMarkInfo
import cn.dranorel.caller.data.model.CallerReportReq
import cn.dranorel.caller.data.model.MarkType
import cn.dranorel.caller.databinding.ActivityCallLogMarkBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通话记录标记页
 * 读取系统通话记录，与标记数据比对，帮用户标记号码
 */
class CallLogMarkActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate; the permission callback and every coroutine that touches
     * views run after that.
     */
    private lateinit var binding: ActivityCallLogMarkBinding
    /**
     * The adapter is given this same list object, so rows appear only after this list changes and
     * the adapter is notified.
     */
    private val items = mutableListOf<CallLogItem>()
    private lateinit var adapter: CallLogAdapter

    /**
     * One entry per call-log row, so a number called several times has several entries; selected
     * and submitted are screen state only and are never read back from the system.
     */
    data class CallLogItem(
        val phone: String,
        val callType: Int,      // 1=呼入 2=呼出 3=未接
        val date: Long,
        val duration: Long,
        var markTag: String = "",   // 标记标签
        var markRisk: String = "",  // high | medium | low | none
        var selected: Boolean = false,
        var submitted: Boolean = false // 本次已成功提交标记，禁止再次操作
    )

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity starts; on denial the list is swapped for the explanation text.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) loadCallLog() else {
            binding.tvEmpty.text = "需要通话记录权限才能显示通话列表"
            binding.tvEmpty.visibility = View.VISIBLE
            binding.rvCallLog.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallLogMarkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        // Created before any load is started, since loadCallLog and the permission callback call
        // notifyDataSetChanged on it; the callback keeps the batch button in step with row taps.
        adapter = CallLogAdapter(items) {
            updateMarkButton()
        }
        binding.rvCallLog.layoutManager = LinearLayoutManager(this)
        binding.rvCallLog.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.rvCallLog.adapter = adapter

        binding.btnBatchMark.setOnClickListener { showMarkTypeDialog() }

        // 获取拨号规则（是否允许自定义标记）
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val rulesResp = App.instance.apiClient.service.getDialRules()
                // Only a code 0 reply with data updates the stored flag; any other reply or
                // exception keeps the value stored from earlier, which the mark dialogs read when
                // they open.
                if (rulesResp.code == 0 && rulesResp.data != null) {
                    App.instance.prefs.allowCustomMark = rulesResp.data.allow_custom_mark == 1
                }
            } catch (_: Exception) {}
        }

        // 支持带 phone 参数直接调用标记
        val markPhone = intent.getStringExtra("mark_phone")
        // The dialog opens at once and does not wait for the permission or the call-log load
        // below.
        if (markPhone != null) {
            showMarkTypeDialogForPhone(markPhone)
        }

        // With the permission already held the list loads directly; otherwise permLauncher's
        // callback either loads it or shows the empty message.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALL_LOG)
            == PackageManager.PERMISSION_GRANTED) {
            loadCallLog()
        } else {
            permLauncher.launch(android.Manifest.permission.READ_CALL_LOG)
        }
    }

    /**
     * Reads on an IO coroutine and hands the result to the main thread; an exception part way
     * through keeps the rows read so far, and if none were read the empty view is shown.
     */
    private fun loadCallLog() {
        CoroutineScope(Dispatchers.IO).launch {
            val rawItems = mutableListOf<CallLogItem>()
            try {
                // The provider takes the limit as a URI parameter; it refuses a LIMIT in the sort order.
                val cursor = contentResolver.query(
                    CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "200").build(),
                    arrayOf(
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION
                    ),
                    null, null,
                    "${CallLog.Calls.DATE} DESC"
                )
                cursor?.use { c ->
                    val idxNum  = c.getColumnIndex(CallLog.Calls.NUMBER)
                    val idxType = c.getColumnIndex(CallLog.Calls.TYPE)
                    val idxDate = c.getColumnIndex(CallLog.Calls.DATE)
                    val idxDur  = c.getColumnIndex(CallLog.Calls.DURATION)
                    while (c.moveToNext()) {
                        // A null number ends this row through continue, and a blank one is skipped
                        // on the next line.
                        val phone = c.getString(idxNum)?.trim() ?: continue
                        if (phone.isBlank()) continue
                        // Only an exact leading "+86" is removed, so "+8613800000000" becomes
                        // "13800000000" while "008613800000000" is kept as it is.
                        rawItems.add(CallLogItem(
                            phone    = phone.removePrefix("+86"),
                            callType = c.getInt(idxType),
                            date     = c.getLong(idxDate),
                            duration = c.getLong(idxDur)
                        ))
                    }
                }
            } catch (_: Exception) {}

            withContext(Dispatchers.Main) {
                // The empty branch leaves items as it was; only the non-empty branch replaces it.
                if (rawItems.isEmpty()) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.rvCallLog.visibility = View.GONE
                } else {
                    binding.tvEmpty.visibility = View.GONE
                    binding.rvCallLog.visibility = View.VISIBLE
                    // The whole list is replaced, so a full notifyDataSetChanged is used.
                    items.clear()
                    items.addAll(rawItems)
                    adapter.notifyDataSetChanged()
                    // 异步查标记
                    fetchBatchMarks(rawItems)
                }
            }
        }
    }

    /**
     * Each number is resolved by the first source that knows it, in this order: UserMarkStore,
     * KnownNumberHelper, MarkCache, then the server. A user's own saved mark therefore wins over
     * every other source. For example, 80 distinct numbers with 15 found locally leave 65 for the
     * network.
     */
    private fun fetchBatchMarks(rawItems: List<CallLogItem>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // distinct makes each number looked up once, even when it appears in many call
                // rows.
                val phones = rawItems.map { it.phone }.distinct().filter { it.isNotBlank() }
                // 分两类：本地已知信息可即时命中，其余交服务器查
                val needNet = mutableListOf<String>()
                for (phone in phones) {
                    val local = cn.dranorel.caller.util.UserMarkStore.get(phone)
                    if (local != null) { applyMarkInfo(phone, local); continue }
                    val known = cn.dranorel.caller.util.KnownNumberHelper.lookup(phone)
                    if (known != null) {
                        // Known numbers get risk "none", so they are drawn with the gray tag, not
                        // the red one.
                        applyMarkInfo(phone, BatchMarkInfo(
                            mark = known.label,
                            risk = "none", category = known.category
                        ))
                        continue
                    }
                    val cached = cn.dranorel.caller.util.MarkCache.get(phone)
                    if (cached != null) { applyMarkInfo(phone, cached); continue }
                    needNet.add(phone)
                }
                // Split into requests of at most 30 numbers, so 65 numbers become 30, 30 and 5. An
                // exception in any chunk skips the remaining chunks, but not the refresh below.
                needNet.chunked(30).forEach { chunk ->
                    val resp = App.instance.apiClient.service.batchMarkCheck(BatchMarkCheckReq(chunk))
                    if (resp.code == 0 && resp.data != null) {
                        // Server answers are cached before they are applied, so a later load finds
                        // them at the MarkCache step; entries with a blank mark are cached too,
                        // though applyMarkInfo ignores them.
                        cn.dranorel.caller.util.MarkCache.putAll(resp.data)
                        resp.data.forEach { (phone, info) -> applyMarkInfo(phone, info) }
                    }
                }
            } catch (_: Exception) {}
            // applyMarkInfo only changes fields, so this one refresh redraws every hit found so
            // far at once.
            withContext(Dispatchers.Main) { adapter.notifyDataSetChanged() }
        }
    }
    
    /**
     * Suspends until the main thread has applied the change, so the lookup loop that calls it
     * waits on each switch.
     */
    private suspend fun applyMarkInfo(phone: String, info: BatchMarkInfo) {
        // A blank mark leaves any tag already on the rows untouched.
        if (info.mark.isBlank()) return
        // The same number can appear in several call rows, and every one of them gets the tag.
        // items is changed on the main thread only, where the adapter and row taps use it.
        withContext(Dispatchers.Main) {
            items.filter { it.phone == phone }.forEach {
                it.markTag = info.mark; it.markRisk = info.risk
            }
        }
    }

    /**
     * Submitted rows are not counted even if still selected; for example three selected rows, one
     * of them submitted, show "已选 2". A count of zero disables the button and clears the text.
     */
    private fun updateMarkButton() {
        val count = items.count { it.selected && !it.submitted }
        binding.btnBatchMark.isEnabled = count > 0
        binding.tvSelectedCount.text = if (count > 0) "已选 $count" else ""
    }

    /**
     * The filtered list holds the same item objects as items, so submitBatchMark's changes to them
     * show up in the adapter.
     */
    private fun showMarkTypeDialog() {
        val selectedItems = items.filter { it.selected && !it.submitted }
        // Returns when nothing unsubmitted is selected.
        if (selectedItems.isEmpty()) return
        val phones = selectedItems.map { it.phone }
        // 标题：单个号码显示号码，多个显示个数
        val title = if (phones.size == 1) phones[0] else "${phones.size} 个号码"
        val allowCustom = App.instance.prefs.allowCustomMark
        // currentMark is null here because the selected rows may carry different tags.
        val markDialog = cn.dranorel.caller.ui.common.MarkSelectDialog(
            context = this,
            phone = title,
            allowCustom = allowCustom,
            currentMark = null
        ) { typeId, note ->
            submitBatchMark(selectedItems, typeId, note)
        }
        markDialog.show()
    }

    private fun showMarkTypeDialogForPhone(phone: String) {
        val allowCustom = App.instance.prefs.allowCustomMark
        // The current tag comes from the first row with this number, and a blank tag becomes null.
        val currentMark = items.firstOrNull { it.phone == phone }?.markTag?.takeIf { it.isNotBlank() }
        val markDialog = cn.dranorel.caller.ui.common.MarkSelectDialog(
            context = this,
            phone = phone,
            allowCustom = allowCustom,
            currentMark = currentMark
        ) { typeId, note ->
            submitMark(phone, typeId, note)
        }
        markDialog.show()
    }

    /**
     * typeId -1 is treated as a request to withdraw a mark, and note then holds the label shown in
     * the withdrawal text. Only reply code 0 counts as success here.
     */
    private fun submitMark(phone: String, typeId: Int, note: String) {
        val isCancel = typeId == -1
        // A custom type with a non-empty note shows the note; otherwise the MarkType label is
        // used, and the note is the fallback for an unknown id.
        val displayLabel = when {
            isCancel -> "申请撤销「$note」"
            typeId == MarkType.CUSTOM.id && note.isNotEmpty() -> note
            else -> MarkType.fromId(typeId)?.label ?: note
        }
        // 提交标记
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = App.instance.apiClient.service.callerReport(CallerReportReq(phone, typeId, note))
                withContext(Dispatchers.Main) {
                    // On success every row with this number is changed. Code 1003 and other
                    // failures only show a message, and the rows stay usable.
                    if (resp.code == 0) {
                        val msg = if (isCancel) "撤销申请已提交，感谢反馈 ✓" else "已标记「$displayLabel」✓"
                        Toast.makeText(this@CallLogMarkActivity, msg, Toast.LENGTH_SHORT).show()
                        if (!isCancel) {
                            // Risk comes from the type id alone: 2 gives "high", 3 gives "medium",
                            // 4 gives "low". It is only stored locally; the rows here are drawn by
                            // the submitted branch, which does not read risk.
                            val risk = when {
                                typeId in listOf(1, 2, 5, 7) -> "high"
                                typeId == 3 -> "medium"
                                else -> "low"
                            }
                            // With the mark saved locally, the next fetchBatchMarks resolves this
                            // number from UserMarkStore before any network lookup.
                            cn.dranorel.caller.util.UserMarkStore.save(phone, displayLabel, risk)
                        } else {
                            // 撤销：从本地标记库移除
                            cn.dranorel.caller.util.UserMarkStore.remove(phone)
                        }
                        // 更新本地  item：submitted = true，禁止再次操作
                        items.forEach { item ->
                            if (item.phone == phone) {
                                // After a withdrawal the tag is blank, so the submitted row shows
                                // the default label "已标记".
                                item.markTag = if (isCancel) "" else displayLabel
                                item.submitted = true
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else if (resp.code == 1003) {
                        Toast.makeText(this@CallLogMarkActivity, "您已提交过该号码的标记，无法重复提交", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@CallLogMarkActivity, resp.msg.ifEmpty { "提交失败，请重试" }, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                // The rows are not changed, so the same mark can be tried again.
                withContext(Dispatchers.Main) { Toast.makeText(this@CallLogMarkActivity, "网络异常，请重试", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Sends one request per target in turn, and each failure is caught on its own so the rest are
     * still sent. Code 0 or 200 counts as success. Failed rows stay selected. For example, 3 of 5
     * succeeding gives "成功 3 / 5", and the button then shows "已选 2", enabled for a retry.
     */
    private fun submitBatchMark(targets: List<CallLogItem>, typeId: Int, note: String) {
        val mt = MarkType.fromId(typeId)
        // There is no withdrawal case here; the label follows the same custom-note rule as
        // submitMark.
        val displayLabel = when {
            typeId == MarkType.CUSTOM.id && note.isNotEmpty() -> note
            else -> mt?.label ?: note
        }
        binding.btnBatchMark.isEnabled = false
        binding.btnBatchMark.text = "提交中..."
        CoroutineScope(Dispatchers.IO).launch {
            var successCount = 0
            targets.forEach { item ->
                try {
                    val resp = App.instance.apiClient.service.callerReport(CallerReportReq(item.phone, typeId, note))
                    // Unlike submitMark, 200 is accepted as success as well as 0.
                    if (resp.code == 0 || resp.code == 200) {
                        successCount++
                        // On the main thread, where row taps change the same flags.
                        withContext(Dispatchers.Main) {
                            item.submitted = true
                            item.selected = false
                            item.markTag = displayLabel
                        }
                    }
                } catch (_: Exception) {}
            }
            // One refresh after every request has finished redraws all changed rows;
            // updateMarkButton then sets the button's enabled state from the selection left over.
            withContext(Dispatchers.Main) {
                adapter.notifyDataSetChanged()
                updateMarkButton()
                // Puts back the label replaced by "提交中..." when submitting began.
                binding.btnBatchMark.text = "标记骚扰"
                val msgBatch = if (successCount == targets.size) "已成功标记 $successCount 个「$displayLabel」✓" else "成功 $successCount / ${targets.size}，部分失败请重试"
                Toast.makeText(this@CallLogMarkActivity, msgBatch, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Inner class so row buttons can open the activity's mark dialog; data is the same list as
     * items.
     */
    inner class CallLogAdapter(
        private val data: MutableList<CallLogItem>,
        private val onSelectionChanged: () -> Unit
    ) : RecyclerView.Adapter<CallLogAdapter.VH>() {

        /**
         * Looks up each row view once per inflated layout, not on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val cb: CheckBox         = v.findViewById(R.id.cb_select)
            val tvType: TextView     = v.findViewById(R.id.tv_call_type)
            val tvPhone: TextView    = v.findViewById(R.id.tv_phone)
            val tvMark: TextView     = v.findViewById(R.id.tv_mark_tag)
            val tvTime: TextView     = v.findViewById(R.id.tv_call_time)
            val tvDur: TextView      = v.findViewById(R.id.tv_duration)
            val btnDetail: TextView  = v.findViewById(R.id.btn_detail)
            val btnMarkSingle: TextView = v.findViewById(R.id.btn_mark_single)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_call_log, parent, false)
            return VH(v)
        }

        override fun getItemCount() = data.size

        /**
         * Listeners are set again on every bind and capture this position's item, so a recycled
         * view always acts on the row it currently shows.
         */
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = data[pos]
            h.cb.isChecked = item.selected
            // Submitted rows are dimmed to 40%.
            val alpha = if (item.submitted) 0.4f else 1f
            h.cb.alpha = alpha
            h.tvPhone.text = item.phone
            h.tvPhone.alpha = alpha
            // Any type other than outgoing, incoming or missed gets the generic phone icon.
            h.tvType.text  = when (item.callType) {
                CallLog.Calls.OUTGOING_TYPE -> "📤"
                CallLog.Calls.INCOMING_TYPE -> "📲"
                CallLog.Calls.MISSED_TYPE   -> "📵"
                else -> "📞"
            }
            // Formats the epoch milliseconds in the device time zone, day and time without year.
            h.tvTime.text = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(item.date))
            // Duration is in seconds and minutes are not capped: 125 gives "2:05", 3725 gives
            // "62:05", and zero shows nothing.
            h.tvDur.text  = if (item.duration > 0) "%d:%02d".format(item.duration / 60, item.duration % 60) else ""
            // submitted takes precedence over any looked-up tag; among looked-up tags only risk
            // "high" is red, and every other risk value is gray.
            when {
                item.submitted -> {
                    val label = if (item.markTag.isNotBlank()) item.markTag else "已标记"
                    h.tvMark.visibility = View.VISIBLE
                    h.tvMark.text = label
                    h.tvMark.setBackgroundResource(R.drawable.bg_tag_green)
                    h.btnMarkSingle.text = label
                    h.btnMarkSingle.alpha = 0.4f
                    h.btnMarkSingle.isClickable = false
                }
                item.markTag.isNotBlank() -> {
                    h.tvMark.visibility = View.VISIBLE
                    h.tvMark.text = item.markTag
                    h.tvMark.setBackgroundResource(
                        if (item.markRisk == "high") R.drawable.bg_tag_red else R.drawable.bg_tag_gray
                    )
                    h.btnMarkSingle.text = "标记"
                    h.btnMarkSingle.alpha = 1f
                    h.btnMarkSingle.isClickable = true
                }
                else -> {
                    h.tvMark.visibility = View.GONE
                    h.btnMarkSingle.text = "标记"
                    h.btnMarkSingle.alpha = 1f
                    h.btnMarkSingle.isClickable = true
                }
            }
            h.btnDetail.setOnClickListener {
                NumberDetailActivity.start(it.context, item.phone)
            }
            h.btnMarkSingle.setOnClickListener {
                showMarkTypeDialogForPhone(item.phone)
            }
            // Setting the listener makes the button clickable again, so a submitted row is locked here.
            h.btnMarkSingle.isClickable = !item.submitted
            // Taps are ignored on submitted rows; the checkbox is set directly and no rebind
            // happens, then the callback refreshes the batch button.
            h.itemView.setOnClickListener {
                if (item.submitted) return@setOnClickListener
                item.selected = !item.selected
                h.cb.isChecked = item.selected
                onSelectionChanged()
            }
            // 长按弹出更多操作
            h.itemView.setOnLongClickListener { v ->
                showItemMenu(v, item)
                // Returning true consumes the long press, so the tap listener does not also toggle
                // selection.
                true
            }
        }

        /**
         * Menu ids 1 to 4 select the action below, and their order values set the order shown.
         */
        private fun showItemMenu(anchor: android.view.View, item: CallLogItem) {
            val popup = PopupMenu(anchor.context, anchor)
            popup.menu.add(0, 1, 0, "拨打电话")
            popup.menu.add(0, 2, 1, "发短信")
            popup.menu.add(0, 3, 2, "复制号码")
            popup.menu.add(0, 4, 3, "查看详情")
            popup.setOnMenuItemClickListener { mi ->
                when (mi.itemId) {
                    1 -> {
                        try {
                            // ACTION_CALL needs the call permission, and a refused or failed start
                            // is caught and reported with a message.
                            anchor.context.startActivity(
                                android.content.Intent(android.content.Intent.ACTION_CALL,
                                    android.net.Uri.parse("tel:${item.phone}"))
                            )
                        } catch (e: Exception) {
                            android.widget.Toast.makeText(anchor.context, "无法拨打电话", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                    2 -> {
                        try {
                            // If no app handles smsto the start throws, and the catch shows a
                            // message.
                            anchor.context.startActivity(
                                android.content.Intent(android.content.Intent.ACTION_SENDTO,
                                    android.net.Uri.parse("smsto:${item.phone}"))
                            )
                        } catch (e: Exception) {
                            android.widget.Toast.makeText(anchor.context, "无法打开短信", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                    3 -> {
                        // The number is copied as plain text with the label "phone".
                        val cm = anchor.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                            as android.content.ClipboardManager
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("phone", item.phone))
                        android.widget.Toast.makeText(anchor.context, "已复制 ${item.phone}", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    4 -> NumberDetailActivity.start(anchor.context, item.phone)
                }
                // Returns true for every menu item, ids with no action included.
                true
            }
            popup.show()
        }
    }
}

/*
 * Runs the home tab: it fetches today's call statistics and active tasks from the API, offers
 * shortcut buttons that open other screens or show notices, and controls a remote-dial standby
 * switch. The switch writes the choice to preferences and to DialStatus, then starts
 * HeartbeatService. DialStatus calls back through a listener that is registered only between
 * onResume and onPause, and updateStandbyUi redraws the switch and status text from DialStatus.
 * The view binding exists only from onCreateView to onDestroyView, so callbacks that can arrive
 * later check _binding first. The customer-service button tries WeChat and falls back to a QR-code
 * dialog that can save the image to the gallery.
 */
package cn.dranorel.caller.ui.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.databinding.FragmentHomeBinding
import cn.dranorel.caller.service.HeartbeatService
import cn.dranorel.caller.ui.calllog.CallLogMarkActivity
import cn.dranorel.caller.ui.client.ClientListActivity
import cn.dranorel.caller.ui.lead.LeadListActivity
import cn.dranorel.caller.ui.task.TaskNumberActivity
import cn.dranorel.caller.util.DialStatus

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so code that may run after the view is
     * gone reads this field instead of binding.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read while _binding is null, so it is only valid between onCreateView and
     * onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in setupRecyclerView; loadTodayStat submits lists to it, which is why setup must
     * come first.
     */
    private lateinit var activeTaskAdapter: ActiveTaskAdapter

    // 程序内刷新开关状态时屏蔽开关监听回调
    @Volatile private var suppressSwitch = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: the adapter has to exist before loadTodayStat can hand it data.
        setupRecyclerView()
        setupButtons()
        loadTodayStat()
    }

    private fun setupRecyclerView() {
        // Only tasks with a positive id open TaskNumberActivity, with the id and name passed as
        // extras; a click on id 0 or below does nothing.
        activeTaskAdapter = ActiveTaskAdapter { task ->
            if (task.id > 0) {
                val intent = Intent(requireContext(), TaskNumberActivity::class.java)
                intent.putExtra("task_id", task.id)
                intent.putExtra("task_name", task.task_name)
                startActivity(intent)
            }
        }
        binding.rvActiveTasks.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = activeTaskAdapter
        }
    }

    private fun setupButtons() {
        // Selecting the task tab on the host's bottom navigation; if the host is not a
        // MainActivity, the cast gives null and nothing happens.
        binding.btnManualDial.setOnClickListener {
            (requireActivity() as? MainActivity)?.findViewById<BottomNavigationView>(R.id.bottom_nav)
                ?.selectedItemId = R.id.nav_task
        }

        // Shows a hint, then goes to the same task tab as manual dial.
        binding.btnAutoDial.setOnClickListener {
            Toast.makeText(requireContext(), "请先选择一个任务", Toast.LENGTH_SHORT).show()
            (requireActivity() as? MainActivity)?.findViewById<BottomNavigationView>(R.id.bottom_nav)
                ?.selectedItemId = R.id.nav_task
        }

        binding.btnToolQuery.setOnClickListener {
            Toast.makeText(requireContext(), "号码标记查询功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show()
        }
        binding.btnToolYellow.setOnClickListener {
            Toast.makeText(requireContext(), "黄页功能开发中，敬请期待", Toast.LENGTH_SHORT).show()
        }
        binding.btnToolChat.setOnClickListener {
            openWechatKF()
        }
        // The badge is hidden every time the buttons are set up.
        binding.tvKefuBadge.visibility = android.view.View.GONE
        binding.btnToolGuard.setOnClickListener {
            Toast.makeText(requireContext(), "骚扰拦截功能开发中，敬请期待", Toast.LENGTH_SHORT).show()
        }
        binding.btnToolOrders.setOnClickListener {
            Toast.makeText(requireContext(), "订单功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show()
        }
        binding.btnToolCalllog.setOnClickListener {
            startActivity(Intent(requireContext(), CallLogMarkActivity::class.java))
        }

        // 客户拨号 → 跳转客户列表
        binding.btnClientDial.setOnClickListener {
            startActivity(Intent(requireContext(), ClientListActivity::class.java))
        }
        // 潜在客户拨号 → 跳转潜在客户列表
        binding.btnLeadDial.setOnClickListener {
            startActivity(Intent(requireContext(), LeadListActivity::class.java))
        }

        // ── 远程待命开关 ──
        updateStandbyUi()
        binding.switchRemoteStandby.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSwitch) return@setOnCheckedChangeListener
            val prefs = App.instance.prefs
            // Persisted so onResume can restore DialStatus from preferences later.
            prefs.remoteDialStandby = isChecked
            DialStatus.update(isChecked, false) // 先标记为未连接，等待心跳确认
            // This sets isChecked again with suppressSwitch raised, so it does not re-enter this
            // listener.
            updateStandbyUi()
            // 确保心跳服务在跑
            val svc = Intent(requireContext(), HeartbeatService::class.java)
            // The service is started whether standby is turned on or off, so it always learns of
            // the change.
            requireContext().startForegroundService(svc)
            Toast.makeText(requireContext(), if (isChecked) "已开启远程拨号待命" else "已关闭远程拨号待命", Toast.LENGTH_SHORT).show()
            // 首次开启时引导锁定后台
            if (isChecked && !prefs.dialKeepAliveGuided) {
                // The flag is set before the dialog opens, so the guide appears only once even if
                // it is dismissed.
                prefs.dialKeepAliveGuided = true
                showKeepAliveGuide()
            }
        }
    }

    /**
     * Kept in a field so addListener and removeListener receive the same instance; a new lambda on
     * each call would not be found on removal.
     */
    private val dialStatusListener: () -> Unit = { updateStandbyUi() }

    /** 根据待命状态/连接状态刷新开关与文案 */
    private fun updateStandbyUi() {
        // DialStatus may call in after the view is destroyed; a null binding makes this return
        // without drawing.
        val b = _binding ?: return
        val standby = DialStatus.standby
        val connected = DialStatus.connected
        // With the flag raised, the checked-change listener returns at once; without it, a redraw
        // would write preferences, start the service and toast as if the user had flipped the
        // switch.
        suppressSwitch = true
        b.switchRemoteStandby.isChecked = standby
        suppressSwitch = false
        b.tvStandbyStatus.apply {
            // The first match wins, so standby off shows grey whatever connected is; standby on
            // with connected false shows orange.
            when {
                !standby -> {
                    text = "⚪ 已关闭"
                    setTextColor(Color.parseColor("#9e9e9e"))
                }
                connected -> {
                    text = "🟢 在线 · 可被网页远程拨号"
                    setTextColor(Color.parseColor("#52c41a"))
                }
                else -> {
                    text = "🟠 断线重连中… 请保持APP后台运行"
                    setTextColor(Color.parseColor("#fa8c16"))
                }
            }
        }
    }

    private fun showKeepAliveGuide() {
        // A detached fragment has no context, and then no dialog is shown.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle("保持远程拨号在线")
            .setMessage(
                "为避免远程拨号掉线，请在系统设置里允许「许查查」：\n\n" +
                "• 自启动\n• 后台运行\n• 电池不受限\n• 并在最近任务里锁定本应用"
            )
            .setPositiveButton("去设置") { _, _ ->
                try {
                    // Opens this package's app-details settings; any exception is swallowed, so a
                    // missing settings screen just leaves the dialog closed.
                    startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = android.net.Uri.fromParts("package", ctx.packageName, null)
                    })
                } catch (_: Exception) {}
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // 切回页面时同步一次待命状态
        val prefs = App.instance.prefs
        // Preferences are taken as the stored choice; DialStatus is updated only when it disagrees
        // with them.
        if (DialStatus.standby != prefs.remoteDialStandby) DialStatus.update(prefs.remoteDialStandby)
        // Registered only while resumed; onPause removes it.
        DialStatus.addListener(dialStatusListener)
        updateStandbyUi()
        // The statistics are fetched again every time the page returns to the foreground.
        loadTodayStat()
    }

    override fun onPause() {
        super.onPause()
        DialStatus.removeListener(dialStatusListener)
    }

    private fun loadTodayStat() {
        // Bound to the view lifecycle, so leaving the view cancels the request.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The network call runs on the IO dispatcher; the views are then updated back on
                // the main thread.
                val response = withContext(Dispatchers.IO) {
                    App.instance.apiClient.service.getTodayStat()
                }

                // A response that fails or has no data changes nothing, so the previous numbers
                // stay on screen.
                if (response.isSuccess && response.data != null) {
                    val stat = response.data
                    binding.tvTodayCalls.text = stat.today_calls.toString()
                    binding.tvTodayConnected.text = stat.today_connected.toString()
                    // One decimal place and a percent sign, as the reset below shows it: 45.678 becomes "45.7%".
                    binding.tvConnectRate.text = String.format("%.1f%%", stat.connect_rate)
                    binding.tvTotalDuration.text = formatDuration(stat.total_duration)

                    if (stat.active_tasks.isNotEmpty()) {
                        binding.rvActiveTasks.visibility = View.VISIBLE
                        binding.tvNoTask.visibility = View.GONE
                        // With an empty task list the adapter keeps its old items; it is only
                        // hidden, never sent an empty list.
                        activeTaskAdapter.submitList(stat.active_tasks)
                    } else {
                        binding.rvActiveTasks.visibility = View.GONE
                        binding.tvNoTask.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // A tab switch cancels the load and lands here with the view already gone.
                if (_binding == null) return@launch
                // Any exception resets every figure to zero and shows the no-task text.
                binding.tvTodayCalls.text = "0"
                binding.tvTodayConnected.text = "0"
                binding.tvConnectRate.text = "0%"
                binding.tvTotalDuration.text = "0:00"
                binding.rvActiveTasks.visibility = View.GONE
                binding.tvNoTask.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hours appear only when nonzero: 3725 gives h=1, m=2, s=5 and "1:02:05"; 125 gives "2:05".
     */
    private fun formatDuration(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
        else String.format("%d:%02d", m, s)
    }

    private fun openWechatKF() {
        val kfUrl = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
        val uri = android.net.Uri.parse(kfUrl)

        val wechatIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri).apply {
            setPackage("com.tencent.mm")
        }

        // A null result means no activity in the WeChat package takes this URL, so the QR dialog
        // is shown instead.
        val canOpen = requireContext().packageManager
            .resolveActivity(wechatIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) != null

        if (canOpen) {
            try {
                startActivity(wechatIntent)
            } catch (e: Exception) {
                showKFQRDialog()
            }
        } else {
            showKFQRDialog()
        }
    }

    private fun showKFQRDialog() {
        // 240 dp in pixels: a density of 3.0 gives 720 px for both width and height.
        val qrSize = (240 * resources.displayMetrics.density).toInt()
        val imageView = android.widget.ImageView(requireContext()).apply {
            setImageResource(R.drawable.ic_kf_qrcode)
            adjustViewBounds = true
            layoutParams = android.view.ViewGroup.LayoutParams(qrSize, qrSize)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        }

        val tvHint = android.widget.TextView(requireContext()).apply {
            text = "微信扫码联系客服"
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            // These padding values are raw pixels, not dp.
            setPadding(0, 24, 0, 0)
        }

        val container = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(48, 48, 48, 24)
            addView(imageView)
            addView(tvHint)
        }

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("联系客服")
            .setView(container)
            .setPositiveButton("保存图片") { _, _ -> saveQRCodeToGallery() }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun saveQRCodeToGallery() {
        val folderName = "许查查"
        val fileName = "xcc_kefu_qrcode.png"

        try {
            val bitmap = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.ic_kf_qrcode)
            // decodeResource can return null when the resource cannot be decoded as a bitmap; a
            // toast reports this and nothing is saved.
            if (bitmap == null) {
                android.widget.Toast.makeText(requireContext(), "图片资源加载失败", android.widget.Toast.LENGTH_SHORT).show()
                return
            }

            // From Android Q on, the image goes through MediaStore under Pictures/<folder> with no
            // direct file path; older versions write a file and then scan it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$folderName")
                }
                // insert returns null when MediaStore refuses the row, which is reported as a
                // storage failure.
                val uri = requireContext().contentResolver.insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                )
                if (uri != null) {
                    requireContext().contentResolver.openOutputStream(uri)?.use { os ->
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os)
                    }
                } else {
                    android.widget.Toast.makeText(requireContext(), "保存失败，请检查存储权限", android.widget.Toast.LENGTH_SHORT).show()
                    return
                }
            } else {
                @Suppress("DEPRECATION")
                val dir = java.io.File(
                    android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                    folderName
                )
                // The result of mkdirs is not checked; if the folder still does not exist, opening
                // the stream throws and the catch below reports it.
                if (!dir.exists()) dir.mkdirs()
                val file = java.io.File(dir, fileName)
                file.outputStream().use { os ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os)
                }
                // The scan registers the new file so that gallery apps can list it.
                android.media.MediaScannerConnection.scanFile(
                    requireContext().applicationContext,
                    arrayOf(file.absolutePath),
                    arrayOf("image/png"),
                    null
                )
            }

            android.widget.Toast.makeText(requireContext(), "已保存到相册「$folderName」文件夹", android.widget.Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any exception from decoding, MediaStore or file I/O ends here, and its message is
            // shown to the user.
            android.widget.Toast.makeText(requireContext(), "保存失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        // Removed again in case onPause has not run; updateStandbyUi also checks for a null
        // binding.
        DialStatus.removeListener(dialStatusListener)
        super.onDestroyView()
        // Cleared after super so that later callbacks see a null binding and return.
        _binding = null
    }
}

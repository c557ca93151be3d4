/*
 * Builds the account page from the app's stored preferences: the agent's name, masked phone,
 * company and avatar initial. It also wires each menu row to an activity, a dialog or a notice,
 * and handles logout. Cached values are drawn in onViewCreated and again on every onResume, and
 * each resume also starts a background fetch that may update the stored name and phone and redraw
 * the header. Password change, update check and profile refresh each make their network call on an
 * IO coroutine and switch to the main thread to show results, checking isAdded before using the
 * context. Password change and logout both finish the same way: clear the stored login, start the
 * login screen as a fresh task and finish the host activity.
 */
package cn.dranorel.caller.ui.main

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.ChangePwdRequest
import cn.dranorel.caller.databinding.FragmentMineBinding
import cn.dranorel.caller.ui.feedback.FeedbackListActivity
import cn.dranorel.caller.ui.login.LoginActivity
import cn.dranorel.caller.ui.settings.DialSettingsActivity
import cn.dranorel.caller.ui.settings.SmsTemplateActivity

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 我的页面
 */
class MineFragment : Fragment() {

    /**
     * Holds the view binding only while the view exists: it is set in onCreateView and cleared in
     * onDestroyView, so the fragment keeps no reference to a torn-down view tree.
     */
    private var _binding: FragmentMineBinding? = null
    /**
     * Non-null accessor over _binding that throws if read before onCreateView or after
     * onDestroyView, so code that runs later must not reach it once the view is gone.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header is filled here from cached prefs; onResume fills it again and also asks the
        // server for fresher values.
        setupUserInfo()
        setupMenuItems()
        setupLogout()
    }

    /**
     * Fills the header only from stored prefs, so it can be called again at any time to redraw.
     * Wherever both exist, the real name takes precedence over the username.
     */
    private fun setupUserInfo() {
        val prefs = App.instance.prefs
        val realName = prefs.agentRealName
        val username = prefs.agentUsername
        val phone = prefs.agentPhone

        // 姓名
        binding.tvRealName.text = realName.ifEmpty { username }
        // 账号 + 登录绑定手机号（脱敏显示）
        val phoneMasked = if (phone.length >= 7) "  ${phone.substring(0, 3)}****${phone.takeLast(4)}" else ""
        // Masking keeps the first 3 and last 4 characters: "12345678901" becomes "  123****8901"
        // after the account, and a 7-digit "1234567" becomes "  123****4567". Anything shorter
        // than 7 adds nothing. An empty username shows "---".
        binding.tvAccount.text = "账号: ${username.ifEmpty { "---" }}$phoneMasked"
        // 企业名称和代码
        binding.tvCompanyName.text = prefs.companyName.ifEmpty { "未知企业" }
        binding.tvCompanyCode.text = "企业代码: ${prefs.companyCode.ifEmpty { "---" }}"
        // 头像首字符
        val name = realName.ifEmpty { username }
        // When both real name and username are empty, nothing is assigned, so the avatar keeps
        // whatever text it already had.
        if (name.isNotEmpty()) {
            binding.tvAvatar.text = name.first().toString()
        }
    }

    /**
     * Each row comes from the binding's included item layout; setupMenuItem sets its icon and
     * title and binds the click action, so each row needs one call here.
     */
    private fun setupMenuItems() {
        // 拨号设置
        setupMenuItem(
            binding.menuDialSettings.root,
            android.R.drawable.ic_menu_call,
            getString(R.string.dial_settings)
        ) {
            startActivity(Intent(requireContext(), DialSettingsActivity::class.java))
        }

        // 短信模板
        setupMenuItem(
            binding.menuSmsTemplate.root,
            android.R.drawable.ic_dialog_email,
            getString(R.string.sms_template)
        ) {
            startActivity(Intent(requireContext(), SmsTemplateActivity::class.java))
        }

        // 录音管理
        setupMenuItem(
            binding.menuRecording.root,
            android.R.drawable.ic_btn_speak_now,
            getString(R.string.recording_settings)
        ) {
            showRecordingSettings()
        }

        // 号码标记查询
        setupMenuItem(
            binding.menuMarkQuery.root,
            android.R.drawable.ic_menu_search,
            getString(R.string.mark_query)
        ) {
            // The mark query and call guard rows only show a notice and open nothing.
            Toast.makeText(requireContext(), "号码标记查询功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show()
        }

        // 来电防护
        setupMenuItem(
            binding.menuCallGuard.root,
            android.R.drawable.ic_menu_info_details,
            "来电防护"
        ) {
            Toast.makeText(requireContext(), "来电防护功能开发中，敬请期待", Toast.LENGTH_SHORT).show()
        }

        // 修改密码
        setupMenuItem(
            binding.menuChangePwd.root,
            android.R.drawable.ic_lock_idle_lock,
            getString(R.string.change_password)
        ) {
            showChangePasswordDialog()
        }

        // 检查更新
        setupMenuItem(
            binding.menuCheckUpdate.root,
            android.R.drawable.ic_popup_sync,
            getString(R.string.check_update)
        ) {
            checkUpdate()
        }

        // 意见反馈
        setupMenuItem(
            binding.menuFeedback.root,
            android.R.drawable.ic_menu_send,
            "意见反馈"
        ) {
            startActivity(Intent(requireContext(), FeedbackListActivity::class.java))
        }

        // 客服
        setupMenuItem(
            binding.menuCustomerService.root,
            android.R.drawable.ic_menu_help,
            getString(R.string.customer_service)
        ) {
            openWechatKF()
        }
    }

    private fun setupMenuItem(
        itemView: View,
        iconRes: Int,
        title: String,
        onClick: () -> Unit
    ) {
        // Both lookups use ?., so an item layout lacking iv_icon or tv_title skips that part while
        // the click listener is still attached.
        itemView.findViewById<android.widget.ImageView>(R.id.iv_icon)?.setImageResource(iconRes)
        itemView.findViewById<android.widget.TextView>(R.id.tv_title)?.text = title
        itemView.setOnClickListener { onClick() }
    }

    /**
     * 打开微信客服
     * 尝试通过微信Intent直连，失败则显示二维码
     */
    private fun openWechatKF() {
        val kfUrl = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"

        // 尝试启动微信
        val wechatIntent = Intent(Intent.ACTION_VIEW, Uri.parse(kfUrl)).apply {
            // Restricting the intent to one package means resolveActivity matches only that app,
            // not a browser that could also open the https link.
            setPackage("com.tencent.mm")
        }

        // resolveActivity returns null when no activity in that package takes the intent; a start
        // that still throws is swallowed too, and both cases fall through to the QR code dialog.
        if (requireContext().packageManager.resolveActivity(wechatIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            try {
                startActivity(wechatIntent)
                return
            } catch (_: Exception) {}
        }

        // 微信不可用，显示二维码
        showKFQRDialog()
    }

    /**
     * 显示客服二维码对话框
     */
    private fun showKFQRDialog() {
        // 根据屏幕密度计算二维码大小
        val density = resources.displayMetrics.density
        // Converts 240 dp to pixels so the code keeps the same physical size: at density 2.0 it is
        // 480 px, at 3.0 it is 720 px.
        val qrSize = (240 * density).toInt()

        val imageView = ImageView(requireContext()).apply {
            setImageResource(R.drawable.ic_kf_qrcode)
            adjustViewBounds = true
            // 固定尺寸
            layoutParams = android.view.ViewGroup.LayoutParams(qrSize, qrSize)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        }

        val tipText = TextView(requireContext()).apply {
            text = "微信扫码联系客服"
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 24, 0, 0)
        }

        // 用LinearLayout包裹
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            // These paddings are plain pixel values, unlike qrSize, so they look smaller on denser
            // screens.
            setPadding(48, 48, 48, 24)
            addView(imageView)
            addView(tipText)
        }

        // The positive button writes the same drawable to the gallery; the negative button only
        // dismisses the dialog.
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("联系客服")
            .setView(container)
            .setPositiveButton("保存图片") { _, _ ->
                saveQRCodeToGallery()
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /**
     * 保存二维码图片到相册Pictures下的应用文件夹
     */
    private fun saveQRCodeToGallery() {
        // folderName serves both as the Pictures subfolder and in the success message; fileName is
        // the same for every save.
        val folderName = "来电助手"
        val fileName = "app_kefu_qrcode.png"

        try {
            // decodeResource returns null when it cannot produce a bitmap from the resource; that
            // case is reported and the save stops.
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_kf_qrcode)
            if (bitmap == null) {
                Toast.makeText(requireContext(), "图片资源加载失败", Toast.LENGTH_SHORT).show()
                return
            }

            // From Android 10 (Q), insert creates a MediaStore row under Pictures/<folder> and
            // returns a content URI, and the PNG is written to that URI's stream. Older releases
            // write a real file into the public Pictures directory instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$folderName")
                }
                val uri = requireContext().contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                )
                // A null URI means the insert failed; the user is told and the success toast is
                // skipped.
                if (uri != null) {
                    requireContext().contentResolver.openOutputStream(uri)?.use { outputStream ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    }
                } else {
                    Toast.makeText(requireContext(), "保存失败，请检查存储权限", Toast.LENGTH_SHORT).show()
                    return
                }
            } else {
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val targetDir = File(picturesDir, folderName)
                // The result of mkdirs is not checked, so a directory that could not be made
                // surfaces as an exception from FileOutputStream, caught below.
                if (!targetDir.exists()) targetDir.mkdirs()
                val targetFile = File(targetDir, fileName)
                FileOutputStream(targetFile).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                }
                // A file written directly is not in the media index until it is scanned; this asks
                // the scanner to add it so it shows in the gallery.
                android.media.MediaScannerConnection.scanFile(
                    requireContext().applicationContext,
                    arrayOf(targetFile.absolutePath),
                    arrayOf("image/png"), null
                )
            }

            Toast.makeText(
                requireContext(),
                "已保存到相册「$folderName」文件夹",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            // Every exception on this path, including I/O and security errors, ends in this one
            // toast with its message.
            Toast.makeText(requireContext(), "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 录音管理设置
     */
    private fun showRecordingSettings() {
        // The switch starts from the stored flag, and the flag changes only when Save is pressed,
        // so cancelling or dismissing keeps the old value.
        val prefs = App.instance.prefs
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val switchRecording = Switch(requireContext()).apply {
            text = "启用通话录音"
            textSize = 16f
            isChecked = prefs.enableRecording
        }
        layout.addView(switchRecording)

        val tvHint = TextView(requireContext()).apply {
            text = "开启后，通话将自动录音并上传至服务器\n需要授予录音权限"
            // 0xFF999999 is an opaque gray; toInt turns the Long literal into the ARGB Int that
            // setTextColor takes.
            setTextColor(0xFF999999.toInt())
            textSize = 13f
            setPadding(0, 20, 0, 0)
        }
        layout.addView(tvHint)

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.recording_settings))
            .setView(layout)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                prefs.enableRecording = switchRecording.isChecked
                Toast.makeText(requireContext(), "录音设置已保存", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Collects the new password twice and validates it locally before any request: both fields are
     * trimmed, the first must be at least 6 characters and the two must match; otherwise a toast
     * is shown and doChangePassword is not called. For example, "  abc12 " trims to 5 characters
     * and is rejected. No old password is asked for.
     */
    private fun showChangePasswordDialog() {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 20)
        }

        val tvAccountHint = TextView(requireContext()).apply {
            text = "当前账号: ${App.instance.prefs.agentUsername}\n登录身份已验证，直接设置新密码"
            textSize = 13f
            setTextColor(0xFF666666.toInt())
            setPadding(0, 0, 0, 24)
        }
        layout.addView(tvAccountHint)

        val etNewPwd = EditText(requireContext()).apply {
            hint = "输入新密码（至少6位）"
            // TYPE_CLASS_TEXT combined with the password variation hides the typed characters.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        layout.addView(etNewPwd)

        val etConfirmPwd = EditText(requireContext()).apply {
            hint = "确认新密码"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Keeps the default left, right and bottom padding and only sets the top to 30 px to
            // separate the two fields.
            setPadding(paddingLeft, 30, paddingRight, paddingBottom)
        }
        layout.addView(etConfirmPwd)

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.change_password))
            .setView(layout)
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                val newPwd = etNewPwd.text?.toString()?.trim() ?: ""
                val confirmPwd = etConfirmPwd.text?.toString()?.trim() ?: ""
                if (newPwd.length < 6) {
                    Toast.makeText(requireContext(), "新密码至少6位", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (newPwd != confirmPwd) {
                    Toast.makeText(requireContext(), "两次密码不一致", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                doChangePassword(newPwd)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun doChangePassword(newPwd: String) {
        // This scope is tied to no lifecycle, so the request keeps running after the user leaves;
        // the isAdded checks in both branches cover that.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = App.instance.apiClient.service.changePassword(
                    ChangePwdRequest(newPwd)
                )
                withContext(Dispatchers.Main) {
                    // As in checkUpdate: the fragment may be detached by now (the user left the page),
                    // and requireContext would then throw, so the result is dropped.
                    if (!isAdded) return@withContext
                    // On success the stored login is cleared and the login screen restarted
                    // exactly as in performLogout, so the user signs in again with the new
                    // password.
                    if (response.isSuccess) {
                        Toast.makeText(requireContext(), "密码修改成功，请重新登录", Toast.LENGTH_LONG).show()
                        // 改完密码后需重新登录，跳转到登录页
                        App.instance.prefs.clearLogin()
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        requireActivity().finish()
                    } else {
                        // The server message is shown when it is non-empty; otherwise a generic
                        // failure text is shown.
                        Toast.makeText(requireContext(), response.msg.ifEmpty { "密码修改失败" }, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Reached on network failures or anything else the service call throws; the
                    // toast appears only while the fragment is still attached.
                    if (isAdded) Toast.makeText(requireContext(), "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun checkUpdate() {
        // The toast is shown on the main thread before the request starts.
        Toast.makeText(requireContext(), "正在检查更新...", Toast.LENGTH_SHORT).show()
        // 调用后端版本检查接口
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The result is used only when isSuccess is true and data is non-null; any other
                // response shows the server message or a default text.
                val response = App.instance.apiClient.service.checkVersion(2)
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    if (response.isSuccess && response.data != null) {
                        val data = response.data
                        // The update dialog needs both has_update and a non-null latest_version;
                        // if either is missing, the "already latest" toast is shown instead.
                        if (data.has_update && data.latest_version != null) {
                            val v = data.latest_version
                            // With force_update true, the negative button gets a null label, so
                            // none is added, and setCancelable(false) blocks back and outside
                            // taps. Otherwise a "later" button is offered and cancelling is
                            // allowed.
                            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                                .setTitle("发现新版本 v${v.version_name}")
                                .setMessage(v.update_log.ifEmpty { "建议更新到最新版本" })
                                .setPositiveButton("立即更新") { _, _ ->
                                    if (v.download_url.isNotEmpty()) {
                                        // Opens the download URL with whatever app handles
                                        // ACTION_VIEW; with an empty URL the button only closes
                                        // the dialog.
                                        val intent = Intent(Intent.ACTION_VIEW,
                                            Uri.parse(v.download_url))
                                        startActivity(intent)
                                    }
                                }
                                .setNegativeButton(if (data.force_update) null else "稍后再说", null)
                                .setCancelable(!data.force_update)
                                .show()
                        } else {
                            Toast.makeText(requireContext(), "当前已是最新版本 v1.1.0", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(requireContext(), response.msg.ifEmpty { "检查更新失败" }, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (isAdded) Toast.makeText(requireContext(), "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupLogout() {
        // Logout asks for confirmation first, and only the positive button leads to performLogout.
        binding.btnLogout.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.logout))
                .setMessage("确认退出登录？退出后需重新登录")
                .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                    performLogout()
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        }
    }

    /** 纯本地退出，不调接口 */
    private fun performLogout() {
        App.instance.prefs.clearLogin()
        // 清除所有Activity栈，回到登录页
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task before the
        // login screen starts, so back cannot return here; finish() ends the host activity as
        // well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }

    override fun onResume() {
        super.onResume()
        // Redraws from prefs first so values changed on other screens show at once, then asks the
        // server for newer ones.
        setupUserInfo()
        refreshUserInfoFromServer()
    }

    /**
     * 从服务器拉取最新用户信息
     */
    private fun refreshUserInfoFromServer() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Only two keys are read from the response map; a value that is missing or not a
                // String becomes "" and is ignored.
                val response = App.instance.apiClient.service.getUserInfo()
                if (response.isSuccess && response.data != null) {
                    val data = response.data
                    data.let {
                        val prefs = App.instance.prefs
                        val serverRealName = it["real_name"] as? String ?: ""
                        val serverPhone = it["phone"] as? String ?: ""
                        // 姓名变化时刷新界面
                        if (serverRealName.isNotEmpty() && serverRealName != prefs.agentRealName) {
                            prefs.agentRealName = serverRealName
                            withContext(Dispatchers.Main) {
                                if (isAdded) setupUserInfo()
                            }
                        }
                        // The phone is stored without a redraw; the masked number on screen
                        // changes on the next setupUserInfo call, such as the next onResume.
                        if (serverPhone.isNotEmpty() && serverPhone != prefs.agentPhone) {
                            prefs.agentPhone = serverPhone
                        }
                    }
                }
            } catch (e: Exception) {
                // 静默失败，用本地缓存
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the old views can be freed; any binding access throws until
        // onCreateView runs again.
        _binding = null
    }
}

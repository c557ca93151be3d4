/*
 * Shows one floating caller card over other apps for a phone number and removes it after a
 * timeout, a swipe or a close tap; identify results fetched in the background fill in its badge.
 * All window work is posted to a main-thread handler, and overlayView and windowManager hold the
 * single current card; removeCurrentView clears both and cancels the background request. show
 * replaces any existing card, then inflateAndAdd attaches the view, binds number and location,
 * wires the gestures and the mark button, arms the timer and starts the identify request. That
 * request's result is painted only if the same card is still current.
 */
package cn.dranorel.caller.service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.dranorel.caller.App
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.CallerIdentifyData
import cn.dranorel.caller.ui.calllog.CallLogMarkActivity
import cn.dranorel.caller.util.location.PhoneLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * 通话识别悬浮窗管理器
 *
 * - [show] 显示悬浮窗，[dismiss] 主动关闭，超时后自动关闭
 * - 支持上滑 / 左滑 / 右滑手动关闭
 * - 悬浮窗显示时异步 identify，结果写入 [IdentifyCache]
 */
object CallGuardOverlay {

    /**
     * Delay in milliseconds before a shown card removes itself; scheduleAutoDismiss restarts it
     * for each card.
     */
    private const val AUTO_DISMISS_MS = 8_000L
    /**
     * Minimum travel in dp along the dominant axis for a release to count as a dismiss swipe; it
     * is converted to pixels for each card.
     */
    private const val SWIPE_MIN_DP    = 60

    /**
     * Main-looper handler, so every add, remove and timer callback runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var windowManager: WindowManager? = null
    /**
     * The card currently attached; async callbacks compare against it by identity, so stale work
     * never touches a newer card.
     */
    private var overlayView: View? = null
    private var dismissRunnable: Runnable? = null

    // ── 当前悬浮窗的 IP 推流 Job（新号码发出时取消上一个） ────────────────────
    private var overlayScope: CoroutineScope? = null
    /**
     * Identify request for the current card; it is cancelled when a new request starts or the card
     * is removed.
     */
    private var scopeJob: Job? = null

    // ── 公开入口 ──────────────────────────────────────────────────────────────

    /**
     * 显示悬浮窗，立即渲染基本号码+归属地，并异步查询识别信息
     */
    fun show(ctx: Context, phone: String) {
        // Without overlay permission nothing is shown and no identify request is made.
        if (!Settings.canDrawOverlays(ctx)) return
        handler.post {
            // Removing first keeps a single card, so a second call to show replaces the first
            // rather than stacking on it.
            removeCurrentView()
            inflateAndAdd(ctx, phone)
        }
    }

    /** 主动关闭 */
    fun dismiss() {
        handler.post {
            cancelAutoDismiss()
            removeCurrentView()
        }
    }

    // ── 内部视图操作 ──────────────────────────────────────────────────────────

    private fun inflateAndAdd(ctx: Context, phone: String) {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager = wm

        val view   = LayoutInflater.from(ctx).inflate(R.layout.overlay_caller, null)
        overlayView = view

        // Full width, content height, drawn above other apps. Not focusable and not touch-modal,
        // so key input stays with the app below and touches outside the card pass through to it.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP
        // With gravity TOP, y moves the card 80dp down from the top of the screen.
        params.y = dpToPx(ctx, 80)

        try {
            wm.addView(view, params)
        } catch (e: Exception) {
            Log.e("CGO", "addView failed: ${e.message}")
            // On failure the card is not wired up, no timer is armed and no request is sent.
            return
        }

        // Binding runs only after a successful add. The timer starts before the request, so the
        // card closes on schedule even if the network stalls.
        bindBasicInfo(view, phone)
        setupSwipeGesture(ctx, view)
        setupMarkButton(ctx, view, phone)
        scheduleAutoDismiss()

        // ── IP 推流：异步查询，写入缓存，有结果时更新悬浮窗 ──
        fetchIdentifyAsync(ctx, view, phone)
    }

    /** 标记垃圾按钮 → 进标记页 */
    private fun setupMarkButton(ctx: Context, rootView: View, phone: String) {
        val btn = rootView.findViewById<Button>(R.id.btn_overlay_mark_spam)
            ?: return
        btn.setOnClickListener {
            val intent = Intent(ctx, CallLogMarkActivity::class.java).apply {
                // Required when starting an activity from a context that is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("mark_phone", phone)
            }
            ctx.startActivity(intent)
            // The card closes as soon as the mark screen is launched.
            dismiss()
        }
    }

    private fun setupSwipeGesture(ctx: Context, rootView: View) {
        val cardView   = rootView.findViewById<View>(R.id.card_overlay) ?: rootView
        val closeBtn   = rootView.findViewById<View>(R.id.btn_overlay_close)
        val swipeMin   = dpToPx(ctx, SWIPE_MIN_DP).toFloat()
        // The down coordinates live in this closure, so each card tracks its own gesture.
        var downRawX   = 0f
        var downRawY   = 0f

        cardView.setOnTouchListener { _, event ->
            when (event.action) {
                // Returning true on down and move keeps the rest of the gesture coming to this
                // listener.
                MotionEvent.ACTION_DOWN -> { downRawX = event.rawX; downRawY = event.rawY; true }
                MotionEvent.ACTION_MOVE -> true
                MotionEvent.ACTION_UP   -> {
                    // Example with 60dp = 165px: a release 200px left and 40px down gives adx 200
                    // > ady 40 and dx < -165, so the card slides left. A downward swipe matches no
                    // branch.
                    val dx  = event.rawX - downRawX
                    val dy  = event.rawY - downRawY
                    val adx = abs(dx); val ady = abs(dy)
                    when {
                        dy < -swipeMin && ady > adx -> animateDismiss(rootView, 0f, -1200f)
                        dx < -swipeMin && adx > ady -> animateDismiss(rootView, -1200f, 0f)
                        dx >  swipeMin && adx > ady -> animateDismiss(rootView, 1200f, 0f)
                        else -> {
                            // A touch that is not a swipe and is released inside the close
                            // button's screen bounds counts as a close tap.
                            if (closeBtn != null && isTouchInView(event.rawX, event.rawY, closeBtn))
                                dismiss()
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun animateDismiss(rootView: View, toX: Float, toY: Float) {
        // Stops the timer so it cannot remove the view mid-animation; the 1200px offset moves the
        // card off screen over 220ms while it fades.
        cancelAutoDismiss()
        // The end removes only this overlay; one shown for a new call meanwhile stays.
        rootView.animate()
            .translationX(toX).translationY(toY).alpha(0f).setDuration(220)
            .withEndAction { handler.post { if (overlayView == rootView) removeCurrentView() } }
            .start()
    }

    private fun isTouchInView(rawX: Float, rawY: Float, view: View): Boolean {
        val loc = IntArray(2); view.getLocationOnScreen(loc)
        // Screen-coordinate hit test, inclusive on all four edges.
        return rawX >= loc[0] && rawX <= loc[0] + view.width &&
               rawY >= loc[1] && rawY <= loc[1] + view.height
    }

    /** 立即渲染基本信息（号码 + 归属地） */
    private fun bindBasicInfo(view: View, phone: String) {
        view.findViewById<TextView>(R.id.tv_overlay_phone)?.text = phone
        // The fallback text covers a null or blank lookup result.
        val location = PhoneLocation.lookup(phone)
        view.findViewById<TextView>(R.id.tv_overlay_location)?.text =
            if (!location.isNullOrBlank()) location else "归属地查询中..."
        // 标记标签默认隐藏，等推流结果回来再显示
        view.findViewById<TextView>(R.id.tv_overlay_mark)?.visibility = View.GONE
    }

    /**
     * 后台异步 identify →
     * 1. 写入 [IdentifyCache]
     * 2. 若悬浮窗还没消失，刷新标记标签
     */
    private fun fetchIdentifyAsync(ctx: Context, view: View, phone: String) {
        // 取消上一个 Job
        scopeJob?.cancel()
        // A fresh IO scope is made for each card; the result switches to Main before any view is
        // touched.
        val scope = CoroutineScope(Dispatchers.IO)
        overlayScope = scope
        scopeJob = scope.launch {
            try {
                val resp = App.instance.apiClient.service
                    .callerIdentify(phone)
                val data = resp.data
                // The cache write does not depend on the card still being shown; only the view
                // update below checks that.
                if (resp.isSuccess && data != null) {
                    // 写入缓存
                    IdentifyCache.put(phone, data)
                    // 若悬浮窗还在，刷新标签
                    withContext(Dispatchers.Main) {
                        // Identity check: a result that arrives after the card was replaced or
                        // removed is not drawn, though it stays in the cache.
                        if (overlayView == view) {
                            bindIdentifyData(ctx, view, data)
                        }
                    }
                }
            } catch (_: Exception) {
                // 网络失败不影响 UI
            }
        }
    }

    /** 主线程刷新标记标签 */
    private fun bindIdentifyData(ctx: Context, view: View, data: CallerIdentifyData) {
        val markTv = view.findViewById<TextView>(R.id.tv_overlay_mark) ?: return
        val stripView = view.findViewById<View>(R.id.view_overlay_strip)

        val color: Int
        val label: String

        // Every branch makes the badge visible with white text and colours the optional side strip
        // to match.
        when (data.type) {
            "enterprise" -> {
                color = ContextCompat.getColor(ctx, R.color.info)
                // The company name is preferred; a blank one falls back to the display text.
                label = if (data.company_name.isNotBlank()) data.company_name else data.display
                markTv.visibility = View.VISIBLE
                markTv.text = label
                markTv.setTextColor(Color.WHITE)
                markTv.background = badgeDrawable(color)
                stripView?.setBackgroundColor(color)
            }
            "mark" -> {
                // High risk gets red, mid gets the app's orange, and any other or missing risk
                // gets grey.
                color = when (data.risk) {
                    "high" -> 0xFFE53935.toInt()
                    "mid"  -> ContextCompat.getColor(ctx, R.color.xcc_orange)
                    else   -> 0xFF757575.toInt()
                }
                label = buildMarkText(data)
                markTv.visibility = View.VISIBLE
                markTv.text = label
                markTv.setTextColor(Color.WHITE)
                markTv.background = badgeDrawable(color)
                stripView?.setBackgroundColor(color)
            }
            else -> {
                // Any type other than enterprise or mark shows the no-record text on light grey.
                color = 0xFF9E9E9E.toInt()
                markTv.visibility = View.VISIBLE
                markTv.text = "暂无标记记录"
                markTv.setTextColor(Color.WHITE)
                markTv.background = badgeDrawable(color)
                stripView?.setBackgroundColor(color)
            }
        }
    }

    private fun badgeDrawable(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        // The radius is in pixels, not dp, so the rounding varies with screen density.
        cornerRadius = 40f
    }

    /**
     * Example: mark X with 3 reports gives "X · 被3人标记". A blank mark with 0 reports gives the
     * display text, or the default label when display is blank too.
     */
    private fun buildMarkText(data: CallerIdentifyData): String {
        val sb = StringBuilder()
        if (data.mark.isNotBlank()) sb.append(data.mark)
        if (data.mark_count > 0) {
            if (sb.isNotEmpty()) sb.append(" · ")
            sb.append("被${data.mark_count}人标记")
        }
        if (sb.isEmpty()) sb.append(data.display.ifBlank { "已被标记" })
        return sb.toString()
    }

    // ── 管理 ──────────────────────────────────────────────────────────────────

    private fun removeCurrentView() {
        try {
            // Errors from removeView are swallowed; finally still clears both references and
            // cancels the request, so state is reset either way.
            overlayView?.let { windowManager?.removeView(it) }
        } catch (_: Exception) {
        } finally {
            overlayView   = null
            windowManager = null
            scopeJob?.cancel()
        }
    }

    private fun scheduleAutoDismiss() {
        // Clearing first prevents two timers for one card.
        cancelAutoDismiss()
        // Calls removeCurrentView directly rather than dismiss, since it already runs on the
        // handler thread.
        dismissRunnable = Runnable { removeCurrentView() }
        handler.postDelayed(dismissRunnable!!, AUTO_DISMISS_MS)
    }

    private fun cancelAutoDismiss() {
        dismissRunnable?.let { handler.removeCallbacks(it) }
        dismissRunnable = null
    }

    /**
     * Truncates toward zero; for example, 80dp at density 2.75 gives 220px.
     */
    private fun dpToPx(ctx: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()
}

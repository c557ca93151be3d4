/*
 * Shows a chat message list in a RecyclerView. Rows use one of two layouts, depending on which
 * side sent the message, and both are held by the same view holder, which has a text view and an
 * image view. Binding switches on msg_type: images load through Glide, voice clips play through a
 * single MediaPlayer shared by the adapter, files open through an ACTION_VIEW intent, and
 * everything else is shown as text. Because currentPlayer is shared, starting a new clip stops the
 * one playing, and the owning screen must call releasePlayer when its view goes away.
 */
package cn.dranorel.caller.ui.member

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cn.dranorel.caller.R
import cn.dranorel.caller.data.model.ChatMsg
import com.bumptech.glide.Glide

class ChatAdapter : ListAdapter<ChatMsg, RecyclerView.ViewHolder>(DIFF) {

    companion object {
        private const val VIEW_TYPE_ME = 1
        private const val VIEW_TYPE_THEM = 2

        private val DIFF = object : DiffUtil.ItemCallback<ChatMsg>() {
            override fun areItemsTheSame(a: ChatMsg, b: ChatMsg): Boolean {
                // Example: a locally added message with id 0 and its server copy with id 12 fall
                // through to the content-and-time check. If those match, DiffUtil treats them as
                // one row that changed, not as one removal plus one insertion.
                if (a.id != 0L && b.id != 0L) return a.id == b.id
                // 本地临时消息（id=0）用内容+时间比较
                return a.content == b.content && a.create_time == b.create_time
            }
            // This relies on ChatMsg's equals, so any field difference, such as a new id, causes a
            // rebind.
            override fun areContentsTheSame(a: ChatMsg, b: ChatMsg) = a == b
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only from_type 1 picks the "me" layout; every other value, including 0, gets the other
        // side's layout.
        return if (getItem(position).from_type == 1) VIEW_TYPE_ME else VIEW_TYPE_THEM
    }

    /**
     * This is null when no clip has been started or after the player was released; it is shared by
     * every row.
     */
    private var currentPlayer: MediaPlayer? = null

    /** Stops and frees the voice player; the chat screen calls this when its view goes. */
    fun releasePlayer() {
        currentPlayer?.let {
            // stop is called only on a playing player, while release always runs, so a paused or
            // prepared player is freed too.
            if (it.isPlaying) it.stop()
            it.release()
        }
        currentPlayer = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Both layouts must contain tv_content and iv_image, because the same holder class
            // looks up those ids in either one.
            VIEW_TYPE_ME -> MsgViewHolder(inflater.inflate(R.layout.item_chat_me, parent, false))
            else -> MsgViewHolder(inflater.inflate(R.layout.item_chat_them, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = getItem(position)
        // onCreateViewHolder only creates MsgViewHolder instances, so this cast holds for every
        // holder.
        val h = holder as MsgViewHolder
        val ctx = holder.itemView.context

        // 2: 图片, 3: 语音, 4: 文件, 其他: 文本
        when (msg.msg_type) {
            2 -> {
                h.tvContent.visibility = View.GONE
                h.ivImage.visibility = View.VISIBLE
                // content is used directly as the image source; the placeholder shows while it
                // loads and the error icon shows if the load fails.
                Glide.with(ctx)
                    .load(msg.content)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_report_image)
                    .into(h.ivImage)
            }
            3 -> {
                h.ivImage.visibility = View.GONE
                h.tvContent.visibility = View.VISIBLE
                h.tvContent.text = "🎤 ${msg.duration}″"
                h.tvContent.setOnClickListener {
                    val url = msg.content
                    // A voice message with no content does nothing when tapped and leaves any
                    // current clip playing.
                    if (url.isNullOrEmpty()) return@setOnClickListener
                    // 释放旧播放器
                    currentPlayer?.let {
                        if (it.isPlaying) it.stop()
                        it.release()
                    }
                    currentPlayer = null
                    try {
                        val mp = MediaPlayer().apply {
                            setDataSource(url)
                            // prepareAsync returns at once; playback starts only when the prepared
                            // callback fires.
                            prepareAsync()
                            setOnPreparedListener { start() }
                            setOnCompletionListener {
                                release()
                                // The identity check clears the shared field only if this player
                                // is still the current one, so a finishing player cannot null out
                                // a newer one.
                                if (currentPlayer === this) currentPlayer = null
                            }
                            setOnErrorListener { player, _, _ ->
                                player.release()
                                if (currentPlayer === player) currentPlayer = null
                                // Returning true marks the error as handled, so MediaPlayer does
                                // not go on to call the completion listener as well.
                                true
                            }
                        }
                        currentPlayer = mp
                    } catch (e: Exception) {
                        Toast.makeText(ctx, "语音播放失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            4 -> {
                h.ivImage.visibility = View.GONE
                h.tvContent.visibility = View.VISIBLE
                // extra is used as the display name; null or empty falls back to a generic label.
                val fname = if (msg.extra.isNullOrEmpty()) "文件" else msg.extra
                h.tvContent.text = "📎 $fname"
                h.tvContent.setOnClickListener {
                    val url = msg.content
                    if (url.isNullOrEmpty()) return@setOnClickListener
                    try {
                        // If no app can view the URL, the resulting exception is turned into a
                        // toast.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        ctx.startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(ctx, "无法打开文件", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                h.ivImage.visibility = View.GONE
                h.tvContent.visibility = View.VISIBLE
                h.tvContent.text = msg.content ?: ""
                // Holders are recycled, so a text row reusing a voice or file holder would
                // otherwise keep that row's click action.
                h.tvContent.setOnClickListener(null)
            }
        }
    }

    class MsgViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val tvContent: TextView = root.findViewById(R.id.tv_content)
        val ivImage:   ImageView = root.findViewById(R.id.iv_image)
    }
}

/*
 * Preloads one notification tone into a single-stream SoundPool and plays it on demand. init must
 * run first, and play does nothing until the asynchronous load reports success.
 */
package cn.dranorel.caller.util

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import cn.dranorel.caller.R

/**
 * 精简通知音播放器 — SoundPool 预加载
 * 用法：先调用 init()，之后调用 play()
 */
object NotifySound {
    private var soundPool: SoundPool? = null
    private var soundId = 0
    private var loaded = false

    fun init(context: Context) {
        // Repeated init calls are ignored, so the tone is loaded only once.
        if (soundPool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val sp = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attrs)
            .build()
        sp.setOnLoadCompleteListener { _, _, status -> loaded = status == 0 }
        soundId = sp.load(context.applicationContext, R.raw.msg_tone, 1)
        soundPool = sp
    }

    fun play(volume: Float = 1f) {
        val sp = soundPool ?: return
        // Calls made before loading completes, or after a failed load, are dropped rather than
        // queued.
        if (loaded) sp.play(soundId, volume, volume, 1, 0, 1f)
    }
}

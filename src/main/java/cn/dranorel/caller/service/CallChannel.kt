/*
 * Defines a pluggable call route: callers check isAvailable, then call makeCall with the number
 * and CallExtras; release and hangup default to doing nothing for channels that lack them.
 */
package cn.dranorel.caller.service

import android.content.Context
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

interface CallChannel {
    /** 判断此通道在当前环境是否可用 */
    suspend fun isAvailable(context: Context): Boolean

    /**
     * 发起呼叫
     * @return true=已成功提交，false=失败
     */
    suspend fun makeCall(context: Context, number: CachedTaskNumber, extras: CallExtras): Boolean

    /** 通道类型标识 */
    fun getChannelType(): String

    /** 释放资源 */
    suspend fun release() {}

    /** 挂断（如不支持则忽略） */
    suspend fun hangup() {}
}

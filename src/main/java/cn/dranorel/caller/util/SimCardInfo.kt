/*
 * Holds one SIM slot's identifiers and carrier; displayLabel shows the zero-based slotIndex as
 * 1-based, so slot 0 with an empty carrierName reads "SIM 1".
 */
package cn.dranorel.caller.util

import android.telecom.PhoneAccountHandle

data class SimCardInfo(
    val slotIndex: Int,
    val subscriptionId: Int,
    val phoneAccountHandle: PhoneAccountHandle?,
    val carrierName: String,
    val autoPhone: String  // 自动检测的号码（可能为空）
) {
    /** 显示标签：槽位 + 运营商名 */
    val displayLabel: String
        get() = if (carrierName.isNotEmpty()) {
            "SIM ${slotIndex + 1}（$carrierName）"
        } else {
            "SIM ${slotIndex + 1}"
        }
}

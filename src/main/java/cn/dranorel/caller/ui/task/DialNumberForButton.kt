/*
 * Dials the given cached task number for a button by calling dialNumber.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.data.local.entity.CachedTaskNumber

internal suspend fun TaskNumberActivity.dialNumberForButton(number: CachedTaskNumber) {
    dialNumber(number)
}

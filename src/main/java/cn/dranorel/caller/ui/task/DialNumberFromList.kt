/*
 * Dials a cached task number picked from the list through dialNumber.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.data.local.entity.CachedTaskNumber

internal suspend fun TaskNumberActivity.dialNumberFromList(number: CachedTaskNumber) {
    dialNumber(number)
}

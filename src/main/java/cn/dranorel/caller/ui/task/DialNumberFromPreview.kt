/*
 * Dials the number once the preview countdown finishes, through dialNumber.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.data.local.entity.CachedTaskNumber

internal suspend fun TaskNumberActivity.dialNumberFromPreview(number: CachedTaskNumber) {
    dialNumber(number)
}

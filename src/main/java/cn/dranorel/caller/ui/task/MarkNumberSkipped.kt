/*
 * Writes status 2 to the number's database row, found by its id.
 */
package cn.dranorel.caller.ui.task

import cn.dranorel.caller.App
import cn.dranorel.caller.data.local.entity.CachedTaskNumber

internal suspend fun markNumberSkipped(number: CachedTaskNumber) {
    App.instance.database.taskNumberDao().updateStatus(number.id, 2)
}

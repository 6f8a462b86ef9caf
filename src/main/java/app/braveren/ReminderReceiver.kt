/*
 * Runs on a reminder broadcast and does its work off the main thread. goAsync keeps the receiver
 * alive while an IO coroutine does the work. When a token is stored, it refreshes data and passes
 * the wake key, the refresh outcome and the session epoch read beforehand to
 * ReminderScheduler.deliver.
 */
package app.braveren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        val wakeKey = intent.getStringExtra("key") ?: ""
        val repo = Repository(context)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (repo.getToken().isNotBlank()) {
                    // 先记刷新开始时的会话纪元，交给 deliver 判断会话是否已变。
                    val expectedEpoch = repo.sessionEpoch()
                    // 刷新抛错或无结果都按未刷新处理。
                    val refreshed = runCatching { repo.refreshForReminder() }.getOrNull() != null
                    ReminderScheduler.deliver(context, wakeKey, refreshed, expectedEpoch)
                }
            } finally {
                // This sits in finally so the pending result is released even when a call above
                // throws.
                pending.finish()
            }
        }
    }
}

/*
 * Opens the system screen where this app can be granted exact-alarm scheduling, naming the app
 * with a package: URI.
 */
package app.braveren

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

internal class ExactAlarmSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        // Below API 31 this does nothing, since that settings action only exists from API 31 on.
        if (Build.VERSION.SDK_INT >= 31)
            context.startActivity(Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${context.packageName}")
            ))
    }
}

/*
 * Asks for notification access in whatever way the running Android version supports.
 */
package app.braveren

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher

internal class NotificationSettingsAction(
    private val notifyPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // From Android 13 (TIRAMISU), posting notifications needs the POST_NOTIFICATIONS runtime
        // permission, so the launcher shows the system prompt and returns a Boolean result; older
        // versions have no such permission, so the app's notification settings page opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        else context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }
}

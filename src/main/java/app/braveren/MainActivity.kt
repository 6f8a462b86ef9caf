/*
 * On each creation, calls ReminderScheduler.restoreOnLaunch with this activity before setting App
 * as the Compose content.
 */
package app.braveren

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderScheduler.restoreOnLaunch(this)
        setContent { App() }
    }
}

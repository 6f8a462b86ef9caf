/*
 * Opens the system share chooser with plain text made of the repository base, /share/ and the
 * link's token. For example, token abc gives base plus /share/abc.
 */
package app.braveren

import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal class ShareLinkIntent(
    private val context: Context,
    private val repo: Repository,
    private val link: JSONObject
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, repo.getBase() + "/share/" + link.getString("token")), "分享可约时间"))
    }
}

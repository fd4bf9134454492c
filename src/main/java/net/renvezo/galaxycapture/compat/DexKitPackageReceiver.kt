/*
 * Passes the install or update of a target package on to this app's content provider.
 */
package net.renvezo.galaxycapture.compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class DexKitPackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Package broadcasts carry data of the form package:<name>. Missing data gives null, which
        // is not in the set, so the broadcast is ignored.
        if (intent.action in setOf(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED) &&
            intent.data?.schemeSpecificPart in DexKitConfig.TARGETS) {
            context.contentResolver.call(Uri.parse("content://${context.packageName}.dexkit/ready"), "status", null, null)
        }
    }
}

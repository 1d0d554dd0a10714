/*
 * Returns the app's versionName, or "?" when the lookup fails or yields null.
 */
package blue.stan.taken

import android.app.Activity

object BuildConfigVersion {
    fun name(a: Activity): String = runCatching {
        a.packageManager.getPackageInfo(a.packageName, 0).versionName
    }.getOrNull() ?: "?"
}

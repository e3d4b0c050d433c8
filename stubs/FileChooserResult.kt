// Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult, which
// Robolectric's host lacks (it throws UnsupportedOperationException): the picked content URI, or
// every URI of the clip, for RESULT_OK; null for a cancel or an empty result.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResult {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData?.let { c -> (0 until c.itemCount).mapNotNull { c.getItemAt(it).uri } }.orEmpty()
            return (listOfNotNull(data.data) + clip).distinct().takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}

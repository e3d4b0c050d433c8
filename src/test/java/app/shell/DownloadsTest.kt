/*
 * Drives MainActivity's download listener and update prompt by hand, then reads the result from
 * the shadow DownloadManager, the latest AlertDialog and the next started activity. An apk from
 * the line in use is enqueued with the shell's user agent. When it succeeds, the app either asks
 * to allow installs or starts an install. updated() publishes a signed config through the
 * resolver, so the prompt for a newer apk appears once the splash is gone.
 */
package app.shell

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Publisher
import stubs.until

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : WithLines() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records each enqueued request, so requestCount and getRequest(i) show what was sent, and a
     * request's status can be set by hand.
     */
    private val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
    private fun title(d: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()) = d?.let { shadowOf(it).title?.toString() }

    /**
     * Idling the main looper after the press lets work posted by the button, such as a new
     * enqueue, run before the asserts.
     */
    private fun click(d: AlertDialog?) { d!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    private fun started() = launch(resolver, live.url).also { (_, s) -> until { s.loaded != null } }

    @Test fun ownApkIsInstalledOnceInstallsAreAllowed() {
        val (c, screen) = started()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The listener passes an empty user agent and a generic mime type; the .apk name on the
        // live line's host is enough to take the apk path here.
        shadowOf(screen.web).downloadListener.onDownloadStart("${live.url}/app.apk", "", null, "application/octet-stream", 3)
        assertEquals(1, dm.requestCount)
        val r = shadowOf(dm.getRequest(0))
        // The request carries the shell's own user agent, not the empty one the listener passed.
        assertTrue(r.requestHeaders.any { it.first == "User-Agent" && it.second == Links.userAgent(app) })
        assertEquals("Downloading update", title())
        File(r.destination.path!!).writeText("apk")
        r.status = DownloadManager.STATUS_SUCCESSFUL
        until { title() == "Allow installs" }
        assertNull(shadowOf(c.get()).nextStartedActivity)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resuming checks the permission again; now that installs are allowed, the install starts
        // with the download as a content URI under the app.shell.files authority.
        c.pause().resume()
        val i = shadowOf(c.get()).nextStartedActivity
        assertEquals("content://app.shell.files/downloads/app.apk", i.data.toString())
        assertEquals(ApkInstaller.APK_MIME, i.type)
    }

    /**
     * An apk known only by its mime type fails here; the dialog's positive button enqueues again,
     * so there are two requests.
     */
    @Test fun failedApkDownloadOffersRetry() {
        val (_, screen) = started()
        shadowOf(screen.web).downloadListener.onDownloadStart("${live.url}/x", "", null, ApkInstaller.APK_MIME, 3)
        shadowOf(dm.getRequest(0)).status = DownloadManager.STATUS_FAILED
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.startsWith("Download failed") } == true }
        click(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(2, dm.requestCount)
    }

    /**
     * A foreign apk and an own pdf are both enqueued into the public Downloads folder with no
     * dialog, while the plain-http zip from the foreign host becomes the data of the next started
     * activity.
     */
    @Test fun foreignApksAndOtherFilesGoToLinksDownload() {
        val (c, screen) = started()
        val listener = shadowOf(screen.web).downloadListener
        listener.onDownloadStart("https://other.example/app.apk", "", null, ApkInstaller.APK_MIME, 3)
        listener.onDownloadStart("${live.url}/doc.pdf", "", null, "application/pdf", 3)
        assertEquals(2, dm.requestCount)
        val public = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
        assertTrue(shadowOf(dm.getRequest(0)).destination.path!!.startsWith(public))
        assertTrue(shadowOf(dm.getRequest(1)).destination.path!!.startsWith(public))
        assertNull(title())
        listener.onDownloadStart("http://other.example/f.zip", "", null, "application/zip", 3)
        assertEquals("http://other.example/f.zip", shadowOf(c.get()).nextStartedActivity.data.toString())
    }

    /** Launches with only a dead line; the sources give a config of the live line with [apk]. */
    private fun updated(apk: JSONObject): Pair<org.robolectric.android.controller.ActivityController<MainActivity>, AlertDialog?> {
        // The signed v2 config is newer than the saved v1, names the live line as home and adds
        // the apk entry, whose name 2.0 shows in the prompt.
        resolver.records["t.mirror-one.example"] = listOf(Publisher.sign(JSONObject().put("v", 2)
            .put("home", JSONArray(listOf(live.url))).put("apk", apk.put("name", "2.0")).toString()))
        // Only the dead line is saved, so the app has to switch to the live line taken from the
        // published config.
        val (c, screen) = launch(resolver, dead.url)
        until { screen.loaded != null }
        screen.finish()
        until { screen.splash.visibility == android.view.View.GONE }
        return c to ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * A relative apk url is resolved against the line in use, giving live.url/new.apk.
     */
    @Test fun updatePromptOpensThePathOnTheLastLine() {
        val (c, d) = updated(JSONObject().put("code", 6).put("url", "/new.apk"))
        assertEquals("发现新版本 2.0", title(d))
        assertTrue(shadowOf(d).isCancelable)
        click(d)
        assertEquals("${live.url}/new.apk", shadowOf(c.get()).nextStartedActivity.data.toString())
    }

    @Test fun forcedUpdateCannotBeCancelledAndShowsAgain() {
        // A forced update cannot be cancelled, opens its absolute url with ACTION_VIEW and is
        // shown again as a new dialog after pause and resume.
        val (c, d) = updated(JSONObject().put("code", 6).put("url", "https://dl.example/a.apk").put("force", true))
        assertFalse(shadowOf(d).isCancelable)
        click(d)
        assertEquals(Intent.ACTION_VIEW, shadowOf(c.get()).nextStartedActivity.action)
        c.pause().resume()
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun noPromptForBuildFiveOrLower() {
        // Code 5 is not above the app's build, which info reports as 5, so no dialog is shown.
        assertNull(updated(JSONObject().put("code", 5).put("url", "/new.apk")).second)
    }
}

/*
 * Launching with a dead and a live line saved loads the live one and stores it as ConfigStore's
 * lastHome. The splash stays up until the screen is finished.
 */
package app.shell

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.until

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : WithLines() {
    @Test fun launchLoadsTheLiveLineAndDropsTheSplashOnceFinished() {
        val (_, screen) = launch(resolver, dead.url, live.url)
        until { screen.loaded != null }
        assertEquals(live.url, screen.loaded)
        assertEquals(live.url, ConfigStore(RuntimeEnvironment.getApplication()).lastHome)
        assertNotEquals(View.GONE, screen.splash.visibility)
        screen.finish()
        until { screen.splash.visibility == View.GONE }
    }
}

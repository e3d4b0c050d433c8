package app.shell

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Line
import stubs.Resolver
import stubs.until

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val resolver = Resolver()
    private val dead = Line("127.0.0.2").apply { down() }
    private val live = Line("127.0.0.3")
    @After fun stop() { resolver.stop(); live.down() }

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

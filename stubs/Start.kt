// The start command's runner (README), not a test: it starts the app as its host does, under
// Robolectric, with Net's resolver setting pointed at the stand-in resolver, whose TXT records for
// the built-in sources hold a config that the stand-in publisher signed (and sealed) listing two
// stand-in lines, one of them down. Robolectric's WebView loads nothing, so the runner plays its
// part alone: it reports the page finished for the URL that the app loaded.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.shell.ConfigStore
import app.shell.MainActivity
import app.shell.Net
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val lines = listOf(Line("127.0.0.2"), Line("127.0.0.3"))
        lines[0].down()
        val config = JSONObject().put("v", 2).put("home", JSONArray(lines.map { it.url })).toString()
        val resolver = Resolver()
        resolver.records["t.mirror-one.example"] = listOf(Publisher.sign(config))
        resolver.records["t.mirror-two.example"] = listOf(Publisher.seal(config))
        Net.resolvers = listOf(resolver.url)
        network(RuntimeEnvironment.getApplication(), true)
        println("lines: ${lines[0].url} (down), ${lines[1].url} (up); resolver: ${resolver.url}")

        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        var last = listOf<String>()
        until(30_000) {
            screen.texts().let { if (it != last) println("splash shows: ${it.joinToString(" | ")}"); last = it }
            screen.loaded != null
        }
        val saved = ConfigStore(RuntimeEnvironment.getApplication()).load()
        println("config applied: v${saved.v}, lines ${saved.home}")
        println("loaded: ${screen.loaded}")
        val shot = Bitmap.createBitmap(screen.root.width, screen.root.height, Bitmap.Config.ARGB_8888)
        screen.root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen while the splash shows: target/start.png")
        screen.finish()
        until(5_000) { screen.splash.visibility == View.GONE }
        println("page finished; splash gone: ${screen.splash.visibility == View.GONE}")
    }
}

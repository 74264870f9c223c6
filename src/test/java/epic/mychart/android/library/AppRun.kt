package epic.mychart.android.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import epic.mychart.android.library.prelogin.LoginActivity
import epic.mychart.android.library.prelogin.LoginPagerAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its launcher does, against the server replacement, prints what the first screen shows and saves
 * it as target/screenshots/first-screen.png. Run with `mvn -B -q test -Dtest=AppRun`; `-Dorgs=RIVERBEND,HARBOR`
 * starts with the licence accepted and those organizations saved, so the login screen comes first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val server = TestSupport.startServer()
        val orgs = System.getProperty("orgs", "")
        if (orgs.isNotEmpty()) {
            TestSupport.prefs().edit().putBoolean("Preference_EULAAccepted_01", true).putString("PreferredOrgs", orgs.replace(',', '^')).commit()
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // On a first start the login screen opens the licence agreement over itself.
        val started = shadowOf(login).peekNextStartedActivityForResult()
        val screen = if (started == null) login else Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<android.app.Activity>, started.intent).setup().get()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
        println("${screen.javaClass.simpleName}: ${screen.title}")
        // The login screen's pages beside the current one are laid out too, out of sight: only the current one is read.
        val shown = if (screen is LoginActivity) listOf(screen.supportActionBar!!.customView,
            (screen.requireViewById<ViewPager>(R.id.Login_Pager).adapter as LoginPagerAdapter).getCard(screen.selectedIndex).requireView())
        else listOf(screen.window.decorView)
        shown.flatMap { TestSupport.texts(it) }.forEach { println("  $it") }
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots/first-screen.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}

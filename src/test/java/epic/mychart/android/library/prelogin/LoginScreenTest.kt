package epic.mychart.android.library.prelogin

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import epic.mychart.android.library.TestSupport
import epic.mychart.android.library.TestSupport.editTexts
import epic.mychart.android.library.TestSupport.idleUntil
import epic.mychart.android.library.TestSupport.prefs
import epic.mychart.android.library.TestSupport.texts
import epic.mychart.android.library.general.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.OrgServer
import java.time.Duration

/**
 * What the login screen's tests share: the server replacement, the screen started with saved organizations, its
 * dialogs and the main screen a login opens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LoginScreenTest {
    protected lateinit var server: OrgServer
    protected lateinit var controller: ActivityController<LoginActivity>
    protected val activity: LoginActivity get() = controller.get()
    protected val root get() = activity.window.decorView

    /** Each test is a new start of the app: the screen's page kept in memory goes back to the first. */
    @Before
    fun startServer() {
        server = TestSupport.startServer()
        LoginActivity::class.java.getDeclaredField("selectedOrgIndex").apply { isAccessible = true }.setInt(null, 0)
    }

    /** The screen is closed and Compose's last queued work runs before the next test resets the main looper. */
    @After
    fun stopServer() {
        if (::controller.isInitialized) controller.close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        server.stop()
    }

    /** Starts the login screen; with organizations, as saved after the licence was accepted, until their card shows. */
    protected fun start(vararg savedOrgs: String): LoginActivity {
        if (savedOrgs.isNotEmpty()) {
            prefs().edit().putBoolean("Preference_EULAAccepted_01", true).putString("PreferredOrgs", savedOrgs.joinToString("^")).commit()
        }
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        if (savedOrgs.isNotEmpty()) {
            idleUntil("the login card") { editTexts(root).isNotEmpty() || texts(root).any { it.startsWith("Log in with") || it.startsWith("Sign in") } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        return activity
    }

    protected fun orgUrl(orgId: String) = "http://localhost:${server.port}/org/$orgId/"

    protected fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /** Finishes the login request the screen started and reads the main screen it opened. */
    protected fun mainScreenAfterLogin(): List<String> {
        TestSupport.finishStartedLogin(activity)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        return texts(Robolectric.buildActivity(MainActivity::class.java, main).setup().get().window.decorView)
    }
}

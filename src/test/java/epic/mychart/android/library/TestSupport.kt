package epic.mychart.android.library

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import epic.mychart.android.library.prelogin.SecondaryLoginHelper
import epic.mychart.android.library.prelogin.ServerLookup
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.ServerError
import epic.mychart.android.library.customobjects.ServerListResult
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OrgServer
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/**
 * What the app's tests share: the server replacement the app is pointed at, waiting for its answers, signing in
 * through the app's own login request, and reading and tapping what a screen shows.
 */
object TestSupport {
    @JvmStatic
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("PortalPrefs", Context.MODE_PRIVATE)

    /** Starts the server replacement on a free port and points the app's phonebook setting at it. */
    @JvmStatic
    @JvmOverloads
    fun startServer(data: Path = Paths.get("stubs/org-server.properties")): OrgServer {
        val server = OrgServer.start(0, data)
        prefs().edit().putString("PhonebookUrl", "http://localhost:${server.port}/").commit()
        return server
    }

    /** Runs the main looper, frames included, until the condition holds (background requests answer on it). */
    @JvmStatic
    fun idleUntil(what: String, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** The organization's phonebook entry, read by the app. */
    @JvmStatic
    fun phonebookEntry(orgId: String): WebServer {
        var servers: List<WebServer>? = null
        ServerLookup.loadServers(RuntimeEnvironment.getApplication(), object : ServerLookup.ServerLookupListener {
            override fun onServersLoaded(result: ServerListResult<WebServer>) { servers = result.servers }
            override fun onServersError(error: ServerError) = fail(error.message)
        })
        idleUntil("the phonebook") { servers != null }
        return servers!!.first { it.orgId == orgId }
    }

    /** Signs in with a password through the app's login request, as the login screen does. */
    @JvmStatic
    fun signIn(orgId: String, username: String, password: String) {
        val server = phonebookEntry(orgId)
        MyChartManager.setServerUrl(server.url)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        SecondaryLoginHelper.startLogin(object : SecondaryLoginHelper.LoginListener {
            override fun getContext(): Context = host
            override fun getFragment(): Fragment? = null
            override fun getFragmentActivity(): FragmentActivity = host
        }, username, password, server, 1)
        val result = finishStartedLogin(host)
        if (result.first != android.app.Activity.RESULT_OK) throw AssertionError("sign-in failed: ${SecondaryLoginHelper.getLoginResult(result.second)}")
    }

    /** Runs the login request the activity started and hands its result back; returns the result. */
    @JvmStatic
    fun finishStartedLogin(activity: android.app.Activity): Pair<Int, Intent?> {
        val started = shadowOf(activity).nextStartedActivityForResult
        val login = Robolectric.buildActivity(SecondaryLoginHelper.LoginRequestActivity::class.java, started.intent).setup().get()
        idleUntil("the login answer") { login.isFinishing }
        val code = shadowOf(login).resultCode
        val data = shadowOf(login).resultIntent
        shadowOf(activity).receiveResult(started.intent, code, data)
        shadowOf(Looper.getMainLooper()).idle()
        return code to data
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun visibleViews(root: View): List<View> = views(root).filter { it.isShown }

    // Robolectric doesn't draw a dialog's window, so its Compose content is laid out here before it is read.
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun semanticsNodes(root: View): List<SemanticsNode> =
        visibleViews(root).filterIsInstance<RootForTest>().flatMap {
            it.measureAndLayoutForTest()
            it.semanticsOwner.getAllSemanticsNodes(true, true)
        }

    /** The texts a screen shows or reads out: its views' and its Compose content's, in order. */
    @JvmStatic
    fun texts(root: View): List<String> =
        visibleViews(root).filter { it is TextView }.map { (if (it is EditText) it.hint else (it as TextView).text).toString() } +
            semanticsNodes(root).flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }

    @JvmStatic
    fun editTexts(root: View): List<EditText> = visibleViews(root).filterIsInstance<EditText>()

    /** Taps what shows the text: a view (or its clickable parent) or a Compose node. */
    @JvmStatic
    fun click(root: View, text: String) {
        val view = visibleViews(root).firstOrNull { it is TextView && it.text.toString() == text }
        if (view != null) {
            var target: View = view
            while (!target.isClickable && target.parent is View) target = target.parent as View
            target.performClick()
        } else {
            val node = semanticsNodes(root).firstOrNull { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
            } ?: throw AssertionError("nothing shows \"$text\" in ${texts(root)}")
            var clickable: SemanticsNode? = node
            while (clickable != null && clickable!!.config.getOrNull(SemanticsActions.OnClick) == null) clickable = clickable!!.parent
            clickable!!.config[SemanticsActions.OnClick].action!!.invoke()
        }
        // long enough for what the tap shows to finish animating in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}

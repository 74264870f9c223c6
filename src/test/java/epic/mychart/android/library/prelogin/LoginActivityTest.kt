/*
 * Drives the login screen under Robolectric the way a user would: typing into fields, clicking
 * labelled views, swiping pages and answering dialogs. It checks the titles, page colours, saved
 * preferences, toasts, dialog messages and the URLs of the screens that get started. Screens
 * started for a result go through two helpers: startedForResult builds the activity the login
 * screen asked for, and returnResult replays Android's stop, restart and resume around delivering
 * that activity's result. Tests that log in first let TestSupport finish the pending login
 * request, then read the dialog or the main screen it led to.
 */
package epic.mychart.android.library.prelogin

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import epic.mychart.android.library.R
import epic.mychart.android.library.TestSupport
import epic.mychart.android.library.TestSupport.click
import epic.mychart.android.library.TestSupport.editTexts
import epic.mychart.android.library.TestSupport.idleUntil
import epic.mychart.android.library.TestSupport.prefs
import epic.mychart.android.library.TestSupport.texts
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * The login screen as a user meets it, against the server replacement: RIVERBEND (alice/apple123, bob's password
 * expired), HARBOR ("Member ID"/"PIN" labels, a status token), PINECREST (single sign-on only).
 */
class LoginActivityTest : LoginScreenTest() {
    /**
     * Takes the next intent the screen started for a result, checks its target class, and builds
     * that activity through setup() so its views exist. The intent is returned with the activity
     * because receiveResult must be given the same intent.
     */
    private fun <T : Activity> startedForResult(type: Class<T>): Pair<Intent, T> {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        // An intent without an explicit component makes the !! throw, which fails the test.
        assertEquals(type.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Comes back from the started screen the way Android does: restarted, given the result, resumed. */
    private fun returnResult(started: Pair<Intent, Activity>) {
        // The login screen is paused and stopped first, as it is while covered, so its restart and
        // resume run after the result arrives, as they would on a device.
        controller.pause().stop().restart()
        // The code and intent are whatever the started activity passed to setResult before it
        // finished.
        shadowOf(activity).receiveResult(started.first, shadowOf(started.second).resultCode, shadowOf(started.second).resultIntent)
        controller.resume()
        // Runs the work posted by onActivityResult and onResume before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks organizations in the picker the login screen opened, and returns to it. */
    private fun pick(vararg names: String) {
        // Fails unless the login screen has just started the picker for a result.
        val picker = startedForResult(PreferredProvidersActivity::class.java)
        val list = picker.second.requireViewById<ListView>(R.id.PreferredProviders_List)
        // The list's adapter is set only once the organizations have loaded, so the rows can't be
        // read before then.
        idleUntil("the phonebook") { list.adapter != null }
        for (i in 0 until list.adapter.count) {
            // Clicks only the rows whose checked state differs from their membership in names,
            // matched on the item's toString(). For rows [Riverbend, Harbor] with only Riverbend
            // checked and names = ("Harbor Lake Clinics"), both rows get clicked. pick() with no
            // names unchecks every row.
            if (list.isItemChecked(i) != (list.adapter.getItem(i).toString() in names)) shadowOf(list).performItemClick(i)
        }
        // The Done label is read from resources, so the click follows any change to that string.
        click(picker.second.window.decorView, activity.getString(R.string.wp_preferred_providers_done))
        returnResult(picker)
    }

    /**
     * Assumes the page's background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private fun pageColor() = (activity.requireViewById<android.view.View>(R.id.Login_FrameParent).background as ColorDrawable).color

    /**
     * The first two edit texts in view order are taken as the username and the password fields.
     */
    private fun logIn(username: String, password: String) {
        val fields = editTexts(root)
        fields[0].setText(username)
        fields[1].setText(password)
        // Lets the screen react to the typed text before the Log in button is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        click(root, "Log in")
    }

    /**
     * which is one of AlertDialog's BUTTON_ constants; the latest dialog must be an appcompat
     * AlertDialog.
     */
    private fun tapDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }


    /**
     * Pages opened in the in-app account view carry their address as an extra, and browser intents
     * carry it as data. Either one is returned, so assertions compare plain URLs for both kinds.
     */
    private fun nextStartedUrl() = shadowOf(activity).nextStartedActivity.let { it.getStringExtra("AccountManagementWebViewActivity#EXTRA_URL") ?: it.dataString }

    @Test
    fun firstStartShowsTheEulaDeclineClosesAcceptOpensThePicker() {
        // Nothing is saved yet, so the licence screen is started for a result.
        start()
        returnResult(startedForResult(EulaActivity::class.java).also { click(it.second.window.decorView, "Decline") })
        assertTrue(activity.isFinishing)

        // A fresh screen: declining left no acceptance saved, so the licence screen appears again.
        start()
        returnResult(startedForResult(EulaActivity::class.java).also { click(it.second.window.decorView, "Accept") })
        assertFalse(activity.isFinishing)
        // Accepting leads straight to the organization picker.
        startedForResult(PreferredProvidersActivity::class.java)
    }

    @Test
    fun pickedOrganizationsEachGetAPageThatFollowsSwipesAndNewChoices() {
        // The licence is already accepted but no organizations are saved, so the screen opens the
        // picker at once.
        prefs().edit().putBoolean("Preference_EULAAccepted_01", true).commit()
        start()
        pick("Riverbend Health", "Harbor Lake Clinics")
        // One indicator per picked organization.
        idleUntil("two pages") { activity.requireViewById<ViewGroup>(R.id.Login_IndicatorContainer).childCount == 2 }
        assertEquals("Riverbend Health", activity.title)
        assertEquals(Color.parseColor("#4FA3D1"), pageColor())
        // The chosen ids are saved joined by '^', in the picker's order.
        assertEquals("RIVERBEND^HARBOR", prefs().getString("PreferredOrgs", null))

        // Setting currentItem stands in for a swipe; the title and background follow the new page.
        activity.requireViewById<androidx.viewpager.widget.ViewPager>(R.id.Login_Pager).currentItem = 1
        idleUntil("the second page's colours") { activity.title == "Harbor Lake Clinics" && pageColor() == Color.parseColor("#81C784") }
        // PrefOrgId records the organization of the page being shown.
        assertEquals("HARBOR", prefs().getString("PrefOrgId", null))

        activity.switchOrgButton.performClick()
        pick("Harbor Lake Clinics")
        idleUntil("one page") { activity.requireViewById<androidx.viewpager.widget.ViewPager>(R.id.Login_Pager).adapter!!.count == 1 }
        assertEquals("Harbor Lake Clinics", activity.title)

        activity.switchOrgButton.performClick()
        // Unchecking every organization closes the login screen.
        pick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedOrganizationsKeepTheirOrder() {
        // The saved order puts HARBOR first, and the first page follows that order.
        start("HARBOR", "RIVERBEND")
        assertEquals("Harbor Lake Clinics", activity.title)
    }

    @Test
    fun rightPasswordOpensTheMainScreen() {
        start("RIVERBEND")
        // The username is sent without the spaces typed around it.
        logIn("alice ", "apple123")
        assertTrue(mainScreenAfterLogin().contains("Signed in as Alice Moss at Riverbend Health."))
    }

    @Test
    fun emptyFieldsAskForTheirLabel() {
        start("HARBOR")
        // A password of only a space counts as empty, and the toast uses HARBOR's own label for
        // the field.
        logIn("m1001", " ")
        assertEquals("Please enter your PIN.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordOffersTheResetPage() {
        start("RIVERBEND")
        logIn("alice", "wrong")
        // The login request must finish before the error dialog exists.
        TestSupport.finishStartedLogin(activity)
        assertEquals("The Username or Password you entered is not correct.", dialogMessage())
        // On this dialog the negative button opens the organization's password reset page.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(orgUrl("RIVERBEND") + "account/resetpassword", nextStartedUrl())
    }

    @Test
    fun expiredPasswordAndTooManyAttemptsLeadWhereTheScreenSendsThem() {
        start("RIVERBEND")
        // bob's password is expired on the server replacement.
        logIn("bob", "oldpass1")
        TestSupport.finishStartedLogin(activity)
        assertEquals(activity.getString(R.string.wp_login_error_password_expired), dialogMessage())

        // After the third wrong password the reset page opens without any button being tapped;
        // each error dialog is dismissed so the next login can start.
        repeat(3) {
            logIn("alice", "wrong")
            TestSupport.finishStartedLogin(activity)
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertEquals(orgUrl("RIVERBEND") + "account/resetpassword", nextStartedUrl())
    }

    /**
     * first() throws if no card fragment has that org id.
     */
    private fun card(orgId: String) =
        activity.supportFragmentManager.fragments.filterIsInstance<OrganizationCardFragment>().first { it.orgId == orgId }

    /**
     * Counts the pages the pager's adapter holds, not the pages that are drawn.
     */
    private fun pages() = activity.requireViewById<androidx.viewpager.widget.ViewPager>(R.id.Login_Pager).adapter!!.count

    @Test
    fun cardShowsTheOrganizationAndOpensItsLinks() {
        start("RIVERBEND")
        // These texts come from RIVERBEND's configuration served by the server replacement.
        assertTrue(texts(root).containsAll(listOf("Riverbend Connect", "Username", "Password", "Pay as a guest", "Price estimates",
            "Scheduled maintenance on Sunday from 2 to 4 AM: sign-in may be unavailable.")))
        click(root, "More info")
        assertEquals(orgUrl("RIVERBEND") + "info/maintenance", nextStartedUrl())
        click(root, "Pay as a guest")
        assertEquals(orgUrl("RIVERBEND") + "guestpay", nextStartedUrl())
        // a feature without a name is named after its site
        click(root, "pharmacy.example.org")
        // An external feature link opens its own address, not one under the organization's URL.
        assertEquals("https://pharmacy.example.org/refills", nextStartedUrl())
        click(root, "Sign up")
        assertEquals(orgUrl("RIVERBEND") + "account/signup", nextStartedUrl())
        click(root, "Need help?")
        // Need help opens a list dialog; its items are compared in the order shown.
        assertEquals(listOf("Call the help desk", "Help with signing in"),
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { list -> (0 until list.count).map { list.getItemAtPosition(it) } })
    }

    @Test
    fun cardUsesCustomLabelsAndShowsTheStatusWidget() {
        start("HARBOR")
        assertTrue(texts(root).containsAll(listOf("Member ID", "PIN", "COVID-19 status")))
        assertFalse(texts(root).contains("More info"))
        click(root, "View status")
        // The URL is opened against the server replacement to prove the page exists and that the
        // status token is added as a query parameter.
        val page = URL(nextStartedUrl()).openConnection() as HttpURLConnection
        assertEquals(orgUrl("HARBOR") + "covidstatus?token=st-harbor-0412", page.url.toString())
        assertTrue(page.inputStream.reader().readText().contains("<title>COVID-19 status</title>"))
    }

    @Test
    fun forgotLoginInformationOpensTheOrganizationsPages() {
        start("HARBOR")
        click(root, "Forgot login information?")
        // The sheet's view is kept, so it is still used for later clicks after links on it have
        // opened pages.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        click(sheet, "Recover Member ID")
        assertEquals(orgUrl("HARBOR") + "account/findmemberid", nextStartedUrl())
        click(sheet, "Reset PIN")
        assertEquals(orgUrl("HARBOR") + "account/resetpin", nextStartedUrl())
        click(sheet, "Need more help?")
        // Need more help opens another dialog on top, which becomes the latest one.
        assertEquals("Call member services", (ShadowDialog.getLatestDialog() as AlertDialog).listView.getItemAtPosition(0))
    }

    @Test
    fun cardSwitchesBetweenPasswordAndOtherLoginMethods() {
        // A saved passcode makes the card offer passcode login first.
        prefs().edit().putString("Org_RIVERBEND_Passcode", "2468").commit()
        start("RIVERBEND")
        assertTrue(texts(root).contains("Log in with passcode"))
        click(root, "Log in with username and password")
        // The fields appear only after the card's switching animation, hence the wait.
        idleUntil("the password fields") { editTexts(root).size == 2 }
        click(root, "Use other login options")
        idleUntil("the passcode button") { texts(root).contains("Log in with passcode") }
    }

    @Test
    fun removingAnOrganizationReloadsThePagesWithoutIt() {
        start("RIVERBEND", "HARBOR")
        // Edit mode is switched on through the fragment itself, without the gesture that would
        // normally do it.
        card("RIVERBEND").toggleEditMode(true)
        idleUntil("edit mode") { texts(root).contains("Remove organization") }
        click(root, "Remove organization")
        assertEquals("Remove Riverbend Health from this device?", dialogMessage())
        // Confirming rewrites PreferredOrgs without the removed id and rebuilds the pager.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE)
        idleUntil("one page") { pages() == 1 }
        assertEquals("Harbor Lake Clinics", activity.title)
        assertEquals("HARBOR", prefs().getString("PreferredOrgs", null))
    }

    @Test
    fun cardsComeBackWithTypedUsernameAfterTheProcessEndedAndSignIn() {
        start("RIVERBEND", "HARBOR")
        editTexts(root)[0].setText("alice")
        val saved = Bundle()
        // The state is saved between stop and destroy, as Android does before a process may be
        // killed.
        controller.pause().stop().saveInstanceState(saved).destroy()
        // A new process: the screen and its view models are made anew from the saved state alone.
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup(saved)
        // Four fields means both organizations' cards, two fields each, have been rebuilt.
        idleUntil("the pages again") { pages() == 2 && editTexts(root).size == 4 }
        assertTrue(texts(root).containsAll(listOf("Riverbend Connect", "Harbor Lake Patient Access")))
        assertEquals("alice", editTexts(root)[0].text.toString())
        logIn("alice", "apple123")
        assertTrue(mainScreenAfterLogin().contains("Signed in as Alice Moss at Riverbend Health."))
    }
}

/*
 * Tests the ways into an account that skip typing a username and password: passcode, biometrics,
 * single sign-on pages, sign-up, token links and push notifications that bring up the login
 * screen. Robolectric has no Android key store, so DeviceKeyStore is registered as a security
 * provider before each test and removed after it. CryptoPrompt replaces the biometric prompt so a
 * test can finish authentication with the crypto object the screen supplied. Web logins run
 * through finishPage, which builds the started page, loads its final redirect and hands the result
 * back. Links and notifications arrive through PushLaunchActivity, either while the screen is up
 * (launch) or before it is created (launchCold).
 */
package epic.mychart.android.library.prelogin

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.fragments.OrganizationCardFragment
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import epic.mychart.android.library.R
import epic.mychart.android.library.TestSupport
import epic.mychart.android.library.TestSupport.click
import epic.mychart.android.library.TestSupport.editTexts
import epic.mychart.android.library.TestSupport.idleUntil
import epic.mychart.android.library.TestSupport.prefs
import epic.mychart.android.library.TestSupport.texts
import epic.mychart.android.library.customobjects.User
import epic.mychart.android.library.general.MainActivity
import epic.mychart.android.library.pushnotifications.PushLaunchActivity
import epic.mychart.android.library.utilities.ActivityTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.time.Duration
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.concurrent.Executor
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The other ways in, from the login screen, against the server replacement: RIVERBEND's passcode, biometric and
 * link logins (alice), PINECREST's single sign-on methods and sign-up, push notifications' organizations.
 */
@Config(shadows = [CryptoPrompt::class])
class OtherLoginsTest : LoginScreenTest() {
    @Before
    fun addDeviceKeyStore() {
        // Security.addProvider puts the provider last in the list and adds nothing if one with
        // that name is already installed; lookups that name "AndroidKeyStore" find it.
        Security.addProvider(DeviceKeyStore())
    }

    @After
    fun removeDeviceKeyStore() {
        // Removed by the name DeviceKeyStore gives its Provider; the keys it generated stay in its
        // companion map.
        Security.removeProvider("AndroidKeyStore")
    }

    /** Runs the page the login screen started for its result: the page's final redirect is handed to its WebView. */
    private fun finishPage(type: Class<out Activity>, redirect: String) {
        // Takes the intent the screen started for a result and requires the expected page class.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(type.name, started.component!!.className)
        val page = Robolectric.buildActivity(type, started).setup().get()
        // Assumes the page's WebView is the first child of its content view.
        val webView = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Runs the WebViewClient's callbacks for a finished page load, as a real load would.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // The page is expected to recognise this redirect and finish itself, which the next line
        // checks.
        webView.loadUrl(redirect)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing)
        // The page's result is handed to the login screen directly, since the two activities were
        // built separately.
        shadowOf(activity).receiveResult(started, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The card changes over to username and password once its animation has run. */
    private fun showsPasswordFields() {
        // One second of main looper time lets the card's animation finish before its fields are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, editTexts(root).size)
    }

    /**
     * Passcode login needs three saved values for the organization: the passcode, the device
     * username and the device token. commit() writes them before the screen starts.
     */
    private fun setUpPasscode() = prefs().edit().putString("Org_RIVERBEND_Passcode", "2468")
        .putString("Org_RIVERBEND_DeviceUsername", "alice").putString("Org_RIVERBEND_DeviceToken", "dev-alice-pass-01").commit()

    private fun typePasscode(passcode: String) {
        // The first edit text of the passcode dialog; only typing is done, so entering the digits
        // alone sets off the check.
        editTexts(ShadowDialog.getLatestDialog().window!!.decorView)[0].setText(passcode)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rightPasscodeSignsInAfterAWrongOne() {
        setUpPasscode()
        start("RIVERBEND")
        click(root, "Log in with passcode")
        typePasscode("1357")
        // The wrong passcode leaves the dialog open with a count of remaining attempts.
        assertEquals("Wrong passcode. Attempts left: 2.", dialogMessage())
        typePasscode("2468")
        assertTrue(mainScreenAfterLogin().contains("Signed in as Alice Moss at Riverbend Health."))
    }

    @Test
    fun passcodeWithoutDeviceTokenIsDroppedFromTheCard() {
        setUpPasscode()
        // Overwrites the device token with an empty string while the passcode stays saved.
        prefs().edit().putString("Org_RIVERBEND_DeviceToken", "").commit()
        start("RIVERBEND")
        click(root, "Log in with passcode")
        typePasscode("2468")
        assertEquals(activity.getString(R.string.wp_login_alert_passcode_error), dialogMessage())
        showsPasswordFields()
        assertFalse(texts(root).contains("Log in with passcode"))
    }

    @Test
    fun passcodeOutOfAttemptsIsDroppedFromTheCard() {
        setUpPasscode()
        start("RIVERBEND")
        click(root, "Log in with passcode")
        // Two wrong passcodes; the third attempt, after reopening, is the last one allowed.
        listOf("1111", "2222").forEach { typePasscode(it) }
        // Closing the dialog and opening it again gives no new attempts.
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        click(root, "Log in with passcode")
        typePasscode("3333")
        assertEquals(activity.getString(R.string.wp_login_alert_passcode_wrong_no_more_tries), dialogMessage())
        showsPasswordFields()
        assertFalse(texts(root).contains("Log in with passcode"))
        // The passcode is set to an empty string rather than removed.
        assertEquals("", prefs().getString("Org_RIVERBEND_Passcode", null))
    }

    private fun setUpBiometrics() {
        // Makes the shadowed BiometricManager report that biometrics can be used.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // A saved biometric token that isn't suppressed makes the card offer biometric login.
        prefs().edit().putString("Org_RIVERBEND_DeviceUsername", "alice").putString("Org_RIVERBEND_BiometricToken", "dev-alice-bio-01")
            .putBoolean("Org_RIVERBEND_BiometricSuppressed", false).commit()
    }

    @Test
    fun biometricCheckSignsIn() {
        setUpBiometrics()
        start("RIVERBEND")
        click(root, "Log in with biometrics")
        // Does nothing unless the screen has already called authenticate, since succeed is set
        // only there.
        CryptoPrompt.succeed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mainScreenAfterLogin().contains("Signed in as Alice Moss at Riverbend Health."))
    }

    @Test
    fun changedBiometricsLockoutAndTooManyAttemptsTurnBiometricsOff() {
        // Maps each expected message to a way of ending the prompt. The first ending uses the
        // shadow's own success, which, unlike CryptoPrompt.succeed, isn't given the crypto object.
        val endings = mapOf<Int, () -> Unit>(
            R.string.wp_login_new_alert_biometric_changed_error to { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() },
            R.string.wp_login_alert_biometric_permanent_lockout to
                { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "") },
            R.string.wp_login_alert_biometric_max_attempts_error to
                { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "") }
        )
        // Each round seeds the preferences again because the previous round set
        // BiometricSuppressed to true; start() builds a new screen each time.
        for ((message, ending) in endings) {
            setUpBiometrics()
            start("RIVERBEND")
            click(root, "Log in with biometrics")
            ending()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(activity.getString(message), dialogMessage())
            // Every one of these endings leaves biometrics suppressed for the organization.
            assertTrue(prefs().getBoolean("Org_RIVERBEND_BiometricSuppressed", false))
            showsPasswordFields()
            assertFalse(texts(root).contains("Log in with biometrics"))
        }
    }

    @Test
    fun singleSignOnMethodsSignInThroughTheirPagesOrTheBrowser() {
        // PINECREST offers only single sign-on methods, so its card has no password fields.
        start("PINECREST")
        assertTrue(texts(root).containsAll(listOf("Sign in with Pinecrest ID", "Sign in with your employer", "Sign in with a partner account")))
        // A method whose URI is a SAML logout is hidden, as shouldHideSamlLoginMethod decides.
        assertFalse(texts(root).contains("Sign out of Pinecrest ID"))
        click(root, "Sign in with your employer")
        // The employer method leaves the app: a plain started intent whose data is the external
        // page, with no result expected.
        assertEquals(orgUrl("PINECREST") + "sso/samlexternal", shadowOf(activity).nextStartedActivity.dataString)

        click(root, "Sign in with Pinecrest ID")
        // The redirect carries the username and the SAML token the server replacement accepts.
        finishPage(SamlLoginActivity::class.java, orgUrl("PINECREST") + "sso/samlloggedin?username=dana&token=saml-dana-5c1e")
        assertTrue(mainScreenAfterLogin().contains("Signed in as Dana Quill at Pinecrest Medical."))

        // A fresh screen, so the next method starts from the card again.
        start("PINECREST")
        click(root, "Sign in with Pinecrest Health Account")
        finishPage(SSOLoginActivity::class.java, orgUrl("PINECREST") + "sso/oidccallback?token=oidc-dana-9b2d")
        assertTrue(mainScreenAfterLogin().contains("Signed in as Dana Quill at Pinecrest Medical."))
    }

    @Test
    fun finishedSignUpSignsInAndOpensItsPage() {
        start("PINECREST")
        click(root, "Sign up")
        val welcome = orgUrl("PINECREST") + "welcome"
        // Sign-up ends on a redirect that carries a login token and the page to open afterwards.
        finishPage(AccountManagementWebViewActivity::class.java,
            orgUrl("PINECREST") + "account/signupcomplete?token=signup-evan-41aa&deeplink=" + Uri.encode(welcome))
        TestSupport.finishStartedLogin(activity)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(texts(main.window.decorView).contains("Signed in as Evan Stone at Pinecrest Medical."))
        // After signing in, the main screen opens the deep link from sign-up.
        assertEquals(welcome, shadowOf(main).nextStartedActivity.dataString)
    }

    /** Opens the app the way a link or a notification does, while the login screen is up. */
    private fun launch(intent: Intent) {
        // The launcher must pass the link or notification on to the login screen.
        val launcher = Robolectric.buildActivity(PushLaunchActivity::class.java, intent).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // The existing screen is paused and resumed, as when brought back to the front, and the
        // looper is drained so it acts on the launch.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tokenLinkSignsInToItsOrganizationAfterClearingTheSession() {
        start("HARBOR", "RIVERBEND")
        // A session for another organization is already open when the link arrives.
        ActivityTracker.startSession("Harbor Lake Clinics", "old-session", User("H1001", "Chris Park"), listOf(), false, false)
        // The link's host and parameter names are matched ignoring case.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("patientportal://TokenLogin?UserName=alice&AuthToken=dl-alice-7f3a&OrgId=RIVERBEND&federatedlogout=false")))
        // The link ends the earlier session before signing in.
        assertNull(ActivityTracker.getSessionToken())
        assertEquals("Riverbend Health", activity.title)
        assertTrue(mainScreenAfterLogin().contains("Signed in as Alice Moss at Riverbend Health."))
    }

    /** Opens the app the way a link or a notification does while it isn't running: the login screen starts anew. */
    private fun launchCold(intent: Intent, vararg savedOrgs: String) {
        // The launcher runs before any login screen exists; start() then creates the screen with
        // the saved organizations.
        Robolectric.buildActivity(PushLaunchActivity::class.java, intent).setup()
        start(*savedOrgs)
    }

    @Test
    fun tokenLinkThatStartsTheAppSignsInOnceTheServersHaveLoaded() {
        // The lower-case form of the link, without the federatedlogout parameter.
        launchCold(Intent(Intent.ACTION_VIEW, Uri.parse("patientportal://tokenlogin?username=alice&authtoken=dl-alice-7f3a&orgid=RIVERBEND")),
            "HARBOR", "RIVERBEND")
        // The screen moves to RIVERBEND even though HARBOR is saved first.
        assertEquals("Riverbend Health", activity.title)
        assertTrue(mainScreenAfterLogin().contains("Signed in as Alice Moss at Riverbend Health."))
    }

    @Test
    fun unknownLinkTokenShowsTheLoginError() {
        start("RIVERBEND")
        // A token the server replacement doesn't recognise.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("patientportal://tokenlogin?username=alice&authtoken=dl-expired&orgid=RIVERBEND")))
        TestSupport.finishStartedLogin(activity)
        assertEquals(activity.getString(R.string.wp_login_error_invalid_token), dialogMessage())
    }

    @Test
    fun pushNotificationsOrganizationIsSelectedOrAddedFromThePhonebook() {
        start("RIVERBEND", "HARBOR")
        // Org ids of notifications are taken in upper case.
        launch(Intent().putExtra(PushLaunchActivity.EXTRA_ORG_ID, "harbor"))
        assertEquals("Harbor Lake Clinics", activity.title)
        // HARBOR logs in with username and password only: the card asks for them.
        assertEquals(activity.getString(R.string.wp_login_deep_link_prompt_message), ShadowToast.getTextOfLatestToast())

        // PINECREST isn't saved, so it is looked up and added as the last page.
        launch(Intent().putExtra(PushLaunchActivity.EXTRA_ORG_ID, "pinecrest"))
        idleUntil("the added page") { activity.title == "Pinecrest Medical" }
        assertEquals("RIVERBEND^HARBOR^PINECREST", prefs().getString("PreferredOrgs", null))

        // An organization the phonebook doesn't know: the first page shows, and its login doesn't start.
        ShadowToast.reset()
        // The reset above lets the null check show that this launch raised no toast.
        launch(Intent().putExtra(PushLaunchActivity.EXTRA_ORG_ID, "nowhere"))
        idleUntil("the first page") { activity.title == "Riverbend Health" }
        assertNull(ShadowToast.getLatestToast())
    }

    /** Waits for a phonebook lookup of the test's own: lookups answer in the order asked, so the screen's have too. */
    private fun screensLookupsAnswered() {
        // The lookup's answer itself is ignored; only its timing matters.
        TestSupport.phonebookEntry("RIVERBEND")
        // Then lets the screen's answered lookups reach the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A notification's organization, saved or added, shows and asks once for username and password; others don't. */
    @Test
    fun pushNotificationThatStartsTheAppShowsItsOrganizationAndStartsItsLogin() {
        // Pairs of saved organizations and the PreferredOrgs expected afterwards. RIVERBEND keeps
        // its place when already saved and is appended at the end when it isn't.
        for ((saved, expected) in listOf(arrayOf("HARBOR", "RIVERBEND") to "HARBOR^RIVERBEND", arrayOf("HARBOR", "PINECREST") to "HARBOR^PINECREST^RIVERBEND")) {
            launchCold(Intent().putExtra(PushLaunchActivity.EXTRA_ORG_ID, "riverbend"), *saved)
            screensLookupsAnswered()
            assertEquals("Riverbend Health", activity.title)
            assertEquals(expected, prefs().getString("PreferredOrgs", null))
            // Exactly one prompt, even though the screen loads pages and lookups at start.
            assertEquals(1, ShadowToast.shownToastCount())
            assertEquals(activity.getString(R.string.wp_login_deep_link_prompt_message), ShadowToast.getTextOfLatestToast())
            // Closed so the next round's cold launch starts a new screen; the toast count is reset
            // with it.
            controller.close()
            ShadowToast.reset()
        }

        launchCold(Intent().putExtra(PushLaunchActivity.EXTRA_ORG_ID, "NOWHERE"), "HARBOR", "RIVERBEND")
        screensLookupsAnswered()
        // Swiping to RIVERBEND by hand must not bring up the notification's prompt.
        activity.requireViewById<ViewPager>(R.id.Login_Pager).currentItem = 1
        idleUntil("the second page") { activity.title == "Riverbend Health" }
        // Gives any late prompt time to appear before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun loginMethodUriRules() {
        // The scheme and host are matched ignoring case, for both String and Uri inputs.
        assertTrue(SamlLoginActivity.isUriForSamlLogout("SAML://Logout?url=x"))
        assertTrue(SamlLoginActivity.isUriForExternalSaml("saml://external?url=x"))
        assertTrue(SamlLoginActivity.isUriForInternalSaml(Uri.parse("saml://LOGIN?url=x")))
        assertFalse(SamlLoginActivity.isUriForInternalSaml(Uri.parse("oidc://login?url=x")))
        assertTrue(SSOLoginActivity.isUriForExternalOidcLogin("oidc://external?url=x"))
        assertTrue(SSOLoginActivity.isUriForInternalOidcLogin("OIDC://login?url=x"))
        // The scheme decides: an https address containing the same words doesn't match.
        assertFalse(SSOLoginActivity.isUriForInternalOidcLogin("https://login/oidc"))
        // A method whose URI is a SAML logout is hidden from the card.
        assertTrue(SamlLoginActivity.shouldHideSamlLoginMethod(OrganizationLogin.LoginMethod("Out", "saml://logout?url=x")))
        assertFalse(SamlLoginActivity.shouldHideSamlLoginMethod(OrganizationLogin.LoginMethod("In", "saml://login?url=x")))
    }

    @Test
    fun cardResultsActOnlyForTheirOrganization() {
        start("PINECREST")
        // The request code is arbitrary; results are told apart by their extras.
        val code = 7
        // A cancelled result with no data leaves the screen open.
        activity.onActivityResult(code, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)

        val saml = "saml://login?url=" + Uri.encode(orgUrl("PINECREST") + "sso/saml")
        // Another organization's sign-in and a pre-login request whose org id differs in case are left alone.
        activity.onActivityResult(code, Activity.RESULT_OK, Intent().putExtra(SSOLoginActivity.EXTRA_SSO_LOGIN_ORG_ID, "HARBOR")
            .putExtra(SSOLoginActivity.EXTRA_SSO_LOGIN_LUCY_TOKEN, "saml-dana-5c1e"))
        activity.onActivityResult(code, Activity.RESULT_OK, Intent().putExtra(OrganizationCardFragment.EXTRA_ORG_ID, "pinecrest")
            .putExtra(OrganizationCardFragment.EXTRA_LAUNCH_CUSTOM_LOGIN, true).putExtra(OrganizationCardFragment.EXTRA_CUSTOM_LOGIN_URI, saml))
        // Neither result started anything.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The exact org id with a custom login URI starts the internal SAML page.
        activity.onActivityResult(code, Activity.RESULT_OK, Intent().putExtra(OrganizationCardFragment.EXTRA_ORG_ID, "PINECREST")
            .putExtra(OrganizationCardFragment.EXTRA_LAUNCH_CUSTOM_LOGIN, true).putExtra(OrganizationCardFragment.EXTRA_CUSTOM_LOGIN_URI, saml))
        assertEquals(SamlLoginActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // A sign-in's org id is matched ignoring case.
        activity.onActivityResult(code, Activity.RESULT_OK, Intent().putExtra(SSOLoginActivity.EXTRA_SSO_LOGIN_ORG_ID, "pinecrest")
            .putExtra(SSOLoginActivity.EXTRA_SSO_LOGIN_USERNAME, "dana").putExtra(SSOLoginActivity.EXTRA_SSO_LOGIN_LUCY_TOKEN, "saml-dana-5c1e"))
        // The sign-in finishes the same way as one that comes back from the SAML page.
        assertTrue(mainScreenAfterLogin().contains("Signed in as Dana Quill at Pinecrest Medical."))
    }
}

/** The device's biometric prompt, which also hands back the prompt's crypto object on success. */
@Implements(BiometricPrompt::class)
class CryptoPrompt : ShadowBiometricPrompt() {
    /**
     * Runs on every authenticate call the screen makes through BiometricPrompt while this shadow
     * is configured.
     */
    @Implementation
    override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        // The parent shadow still records the session, so its authenticateCurrentSession methods
        // keep working.
        super.authenticate(crypto, cancel, executor, callback)
        // Keeps this call's crypto object, executor and callback; succeed() then reports success
        // on the executor the screen chose. Only the latest call's values are kept.
        succeed = {
            executor.execute { callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }
        }
    }

    companion object {
        /**
         * Kept in the companion, so it outlives a test; until authenticate runs it is a no-op.
         */
        var succeed: () -> Unit = {}
    }
}

/** The device's key store, which Robolectric lacks: AES keys kept in memory under their aliases. */
class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "key store of the test device") {
    init {
        // Maps the key store type to Store, so a KeyStore asked for "AndroidKeyStore" is served by
        // Store.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        // AES key generation requested from this provider is served by Generator.
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Stays empty until init is given a spec, so a key made without one is stored under "".
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Only this form of init records an alias, taken from the key spec the app builds.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Makes a 128-bit key from 16 random bytes and saves it under the alias, replacing any
         * earlier key there.
         */
        override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    /**
     * Reads and deletes entries in the shared keys map. Certificates aren't supported, and setting
     * an entry saves nothing, so only generated keys can be found.
     */
    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): java.util.Date? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = Unit
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates the map's live key set.
         */
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Loading reads nothing; KeyStore still needs load() called before use, and this makes
         * that call succeed.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    companion object {
        /**
         * One map shared by every Generator and Store instance and by all tests in the same JVM.
         */
        val keys = HashMap<String, Key>()
    }
}

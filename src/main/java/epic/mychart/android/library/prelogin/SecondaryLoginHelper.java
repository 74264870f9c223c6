/*
 * Builds a JSON login request from a password, a deep-link token or a device token, and sends it
 * with the organization's WebServer to LoginRequestActivity through the starter's
 * startActivityForResult. LoginRequestActivity sends the request as the "login" service call. On a
 * Success answer it fills ActivityTracker and sets the server's theme, then returns RESULT_OK. On
 * any other outcome it returns RESULT_CANCELED with a LoginResult extra, which the starter reads
 * back with getLoginResult.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.ContextProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.Patient;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customobjects.User;
import epic.mychart.android.library.general.ServerTheme;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.utilities.ActivityTracker;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequestTask;

/**
 * Starts the logins against an organization's server. Each login runs in {@link LoginRequestActivity}, which answers
 * the starter's request code with RESULT_OK once the session is open, or with the {@link LoginResult} that failed it.
 */
public class SecondaryLoginHelper
{
    /**
     * These keys carry the server and the request string into LoginRequestActivity, and carry the
     * failed LoginResult back out.
     */
    private static final String EXTRA_SERVER = "SecondaryLoginHelper#server";
    private static final String EXTRA_REQUEST = "SecondaryLoginHelper#request";
    private static final String EXTRA_RESULT = "SecondaryLoginHelper#result";

    /**
     * Whoever starts a login: a fragment when there is one, otherwise the activity.
     */
    public interface LoginListener
    {
        Context getContext();

        Fragment getFragment();

        FragmentActivity getFragmentActivity();
    }

    /**
     * The constant names are also what the server answers with: LoginRequestActivity maps its
     * "result" string through valueOf, so renaming a constant changes which answers are
     * recognised. A messageId of 0 marks a result with no message.
     */
    public enum LoginResult
    {
        Success(0),
        Canceled(0),
        Failed(R.string.wp_login_error_failed),
        PasswordExpired(R.string.wp_login_error_password_expired),
        MaxAttemptsExceededCanResetPassword(R.string.wp_login_error_max_attempts),
        AppVersionTooLow(R.string.wp_login_error_app_version),
        ServerUnavailable(R.string.wp_generic_servererror),
        SecondaryLoginPasswordExpired(R.string.wp_login_error_secondary_password_expired),
        SecondaryLoginUnknownError(R.string.wp_login_error_secondary_unknown),
        SecondaryLoginInvalidAuthToken(R.string.wp_login_error_invalid_token),
        SecondaryLoginPasswordChanged(R.string.wp_login_error_secondary_password_changed),
        SecondaryLoginDeviceInActive(R.string.wp_login_error_device_inactive),
        SecondaryLoginDeviceNotFound(R.string.wp_login_error_device_not_found);

        private final int messageId;

        LoginResult(int messageId)
        {
            this.messageId = messageId;
        }

        public String getErrorTitle(Context context)
        {
            return context.getString(R.string.wp_login_error_title);
        }

        /**
         * Null for the results that need no message.
         */
        public String getErrorMessage(Context context)
        {
            return messageId == 0 ? null : context.getString(messageId);
        }
    }

    /**
     * A null Intent, as after Back, reads as Canceled. RESULT_OK also comes with no data and so
     * reads as Canceled here, which means resultCode must be checked before this.
     */
    public static LoginResult getLoginResult(Intent data)
    {
        return data == null ? LoginResult.Canceled : (LoginResult) data.getSerializableExtra(EXTRA_RESULT);
    }

    public static void startLogin(LoginListener listener, String username, String password, WebServer server, int requestCode)
    {
        startLoginWithOptions(listener, username, password, server, requestCode, false);
    }

    /**
     * A deep-link login signs in with the token it carries in place of the password; without a username the token
     * is an OAuth token.
     */
    public static void startLoginWithOptions(LoginListener listener, String username, String password, WebServer server, int requestCode, boolean isDeepLinkLogin)
    {
        JSONObject request = new JSONObject();
        try
        {
            if (!isDeepLinkLogin)
            {
                request.put("method", "password").put("username", username).put("password", password);
            }
            else
            {
                // Example: username "" and token "abc" give
                // {"method":"oauth","username":"","token":"abc"}, and username "user1" gives
                // method "token". A null username leaves the key out, since put with a null value
                // removes the mapping.
                request.put("method", username == null || username.isEmpty() ? "oauth" : "token").put("username", username).put("token", password);
            }
        }
        catch (JSONException e)
        {
            // put only throws for a null name or a non-finite number, and neither can occur with
            // these string values.
            throw new IllegalStateException(e);
        }
        start(listener, server, request, requestCode);
    }

    /**
     * Any method other than BIOMETRIC, null included, is sent as "passcode".
     */
    public static void startSecondaryLogin(LoginListener listener, String username, String token, WebServer server, LoginActivity.SecondaryLoginMethod method, int requestCode)
    {
        try
        {
            start(listener, server, new JSONObject().put("method", "device").put("username", username).put("token", token)
                    .put("kind", method == LoginActivity.SecondaryLoginMethod.BIOMETRIC ? "biometric" : "passcode"), requestCode);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request travels as a string because a JSONObject is not an Intent extra type. Starting
     * from the fragment when there is one sends the result to that fragment's onActivityResult.
     */
    private static void start(LoginListener listener, WebServer server, JSONObject request, int requestCode)
    {
        Intent intent = new Intent(listener.getContext(), LoginRequestActivity.class)
                .putExtra(EXTRA_SERVER, server)
                .putExtra(EXTRA_REQUEST, request.toString());
        if (listener.getFragment() != null)
        {
            listener.getFragment().startActivityForResult(intent, requestCode);
        }
        else
        {
            listener.getFragmentActivity().startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Sends one login request to the organization's server and opens the session it answers with.
     */
    public static class LoginRequestActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            final WebServer server = getIntent().getParcelableExtra(EXTRA_SERVER);
            new ServiceRequestTask<String>(this, new ResponseCallback<String>()
            {
                @Override
                public void onFailure(ServerError e)
                {
                    // Every transport or server error becomes ServerUnavailable, whatever the
                    // ServerError holds.
                    finishWith(LoginResult.ServerUnavailable);
                }

                @Override
                public void onSuccess(String response)
                {
                    try
                    {
                        JSONObject answer = new JSONObject(response);
                        // A missing "result" throws JSONException and an unknown name throws
                        // IllegalArgumentException; both are caught below and end as
                        // SecondaryLoginUnknownError.
                        LoginResult result = LoginResult.valueOf(answer.getString("result"));
                        if (result == LoginResult.Success)
                        {
                            // The session is stored before RESULT_OK, so the starter finds
                            // ActivityTracker filled once it sees the result. If a required field
                            // is missing, startSession throws before ActivityTracker is written.
                            startSession(server, answer);
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            finishWith(result);
                        }
                    }
                    catch (JSONException | IllegalArgumentException e)
                    {
                        finishWith(LoginResult.SecondaryLoginUnknownError);
                    }
                }
            }).execute("login", getIntent().getStringExtra(EXTRA_REQUEST), -1);
        }

        /**
         * Even a server answer of Canceled returns RESULT_CANCELED here; only the LoginResult
         * extra tells failures apart.
         */
        private void finishWith(LoginResult result)
        {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RESULT, result));
            finish();
        }

        /**
         * Required fields are user.id, user.name, session, each patient's name, and each
         * medication's key and name. Medications and instructions are optional, and proxy and
         * selfOnlyBilling default to false. Example: {"patients":[{"name":"A"}]} gives one patient
         * with no medications.
         */
        private void startSession(WebServer server, JSONObject answer) throws JSONException
        {
            JSONObject user = answer.getJSONObject("user");
            List<Patient> patients = new ArrayList<>();
            JSONArray patientArray = answer.getJSONArray("patients");
            for (int i = 0; i < patientArray.length(); i++)
            {
                JSONObject patient = patientArray.getJSONObject(i);
                List<Medication> medications = new ArrayList<>();
                JSONArray medicationArray = patient.optJSONArray("medications");
                // With no medications array, the null test in the condition ends the loop before
                // its first pass.
                for (int j = 0; medicationArray != null && j < medicationArray.length(); j++)
                {
                    JSONObject medication = medicationArray.getJSONObject(j);
                    medications.add(new Medication(medication.getString("key"), medication.getString("name"), medication.optString("instructions")));
                }
                patients.add(new Patient(patient.getString("name"), medications));
            }
            // The server's first patient becomes the current one, because startSession resets the
            // index to 0.
            ActivityTracker.startSession(server.getOrganizationName(), answer.getString("session"), new User(user.getString("id"), user.getString("name")),
                    patients, answer.optBoolean("proxy"), answer.optBoolean("selfOnlyBilling"));
            // The theme is built from the application context, which outlives this activity after
            // it finishes.
            ContextProvider.setCurrentTheme(new ServerTheme(getApplicationContext(), server));
        }
    }
}

/*
 * Holds the signed-in session in static fields shared across the process. startSession replaces
 * all of them at once and makes the first patient current. endSession clears them by starting an
 * empty session.
 */
package epic.mychart.android.library.utilities;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.customobjects.Patient;
import epic.mychart.android.library.customobjects.User;

/**
 * The signed-in session: who is signed in to which organization, and whose record they are looking at.
 */
public class ActivityTracker
{
    private static String orgName;
    private static String sessionToken;
    private static User currentUser;
    /**
     * Starts as an empty list, so getCurrentPatient answers null before the first session.
     */
    private static List<Patient> patients = new ArrayList<>();
    private static int currentPatientIndex;
    private static boolean viewingProxy;
    private static boolean billingForSelfOnly;

    public static void startSession(String name, String token, User user, List<Patient> sessionPatients, boolean proxy, boolean selfOnlyBilling)
    {
        orgName = name;
        sessionToken = token;
        currentUser = user;
        // The caller's list is kept as given, so later changes to it show here.
        patients = sessionPatients;
        currentPatientIndex = 0;
        viewingProxy = proxy;
        billingForSelfOnly = selfOnlyBilling;
    }

    public static void endSession()
    {
        // A new empty list makes the current patient read as null, alongside the null name, token
        // and user.
        startSession(null, null, null, new ArrayList<Patient>(), false, false);
    }

    public static void trackResume()
    {
        // Nothing to record before sign-in.
    }

    public static String getOrgName()
    {
        return orgName;
    }

    public static String getSessionToken()
    {
        return sessionToken;
    }

    public static User getCurrentUser()
    {
        return currentUser;
    }

    public static Patient getCurrentPatient()
    {
        // On an empty list, index 0 gives null instead of an exception, as after endSession.
        return currentPatientIndex < patients.size() ? patients.get(currentPatientIndex) : null;
    }

    public static int getCurrentPatientIndex()
    {
        return currentPatientIndex;
    }

    public static boolean isViewingProxy()
    {
        return viewingProxy;
    }

    public static boolean isBillingForSelfOnly()
    {
        return billingForSelfOnly;
    }
}

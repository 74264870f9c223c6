package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.utilities.ActivityTracker;

public class SessionCleaner
{
    /**
     * Ends the signed-in session, if there is one.
     */
    public static void clearSession()
    {
        ActivityTracker.endSession();
        ContextProvider.setCurrentTheme(null);
    }
}

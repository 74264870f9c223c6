package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.customobjects.User;

/**
 * The user's alerts (e.g. a bill that is due), kept by one instance for the app.
 */
public class AlertsManager {
    private static final AlertsManager INSTANCE = new AlertsManager();

    public static AlertsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reloads the user's alerts after something they count changed. No screen of the app lists alerts yet and the
     * server has no alerts service, so there is nothing to reload.
     */
    public void refresh(Context context, User user) {
    }
}

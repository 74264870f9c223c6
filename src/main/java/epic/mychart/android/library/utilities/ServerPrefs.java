package epic.mychart.android.library.utilities;

import android.content.Context;

/**
 * What the app keeps per organization on this device: the remembered username and the credentials of the quick
 * logins (passcode and biometrics), as the app's set-up screens store them.
 */
public class ServerPrefs
{
    private static String key(String orgId, String name)
    {
        return "Org_" + orgId + "_" + name;
    }

    public static String getSavedUsername(String orgId)
    {
        return PrefsUtil.getString(key(orgId, "Username"), "");
    }

    public static void saveUsername(String orgId, String username)
    {
        PrefsUtil.putString(key(orgId, "Username"), username);
    }

    public static void clearSavedUsername(Context context, String orgId)
    {
        saveUsername(orgId, "");
    }

    /**
     * The saved secondary credentials, the passcode and the device token it unlocks, are cleared together.
     */
    public static void clearSavedPassword(Context context, String orgId)
    {
        PrefsUtil.putString(key(orgId, "Passcode"), "");
        PrefsUtil.putString(key(orgId, "DeviceToken"), "");
    }

    public static boolean hasPasscode(String orgId)
    {
        return !PrefsUtil.getString(key(orgId, "Passcode"), "").isEmpty();
    }

    public static String getPasscode(String orgId)
    {
        return PrefsUtil.getString(key(orgId, "Passcode"), "");
    }

    /**
     * The wrong passcodes that may still be entered for the organization on this device, whichever dialog asks.
     */
    public static int getPasscodeAttemptsLeft(String orgId, int maxAttempts)
    {
        return PrefsUtil.getInt(key(orgId, "PasscodeAttemptsLeft"), maxAttempts);
    }

    public static void setPasscodeAttemptsLeft(String orgId, int attemptsLeft)
    {
        PrefsUtil.putInt(key(orgId, "PasscodeAttemptsLeft"), attemptsLeft);
    }

    /**
     * The user whose device tokens (passcode and biometric) this device holds for the organization.
     */
    public static String getDeviceUsername(String orgId)
    {
        return PrefsUtil.getString(key(orgId, "DeviceUsername"), "");
    }

    /**
     * The device token the passcode unlocks.
     */
    public static String getDeviceToken(String orgId)
    {
        return PrefsUtil.getString(key(orgId, "DeviceToken"), "");
    }

    public static String getBiometricToken(String orgId)
    {
        return PrefsUtil.getString(key(orgId, "BiometricToken"), "");
    }

    public static boolean isBiometricEnabled(String orgId)
    {
        return !PrefsUtil.getString(key(orgId, "BiometricToken"), "").isEmpty();
    }

    public static boolean isBiometricSuppressed(String orgId)
    {
        return PrefsUtil.getBoolean(key(orgId, "BiometricSuppressed"), false);
    }

    /**
     * Stops offering biometric login for the organization on this device.
     */
    public static void disableBiometric(String orgId)
    {
        PrefsUtil.putBoolean(key(orgId, "BiometricSuppressed"), true);
    }
}

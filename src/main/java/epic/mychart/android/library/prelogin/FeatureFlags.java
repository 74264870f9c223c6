package epic.mychart.android.library.prelogin;

import android.content.Context;

import androidx.biometric.BiometricManager;

public class FeatureFlags
{
    /**
     * Biometric login is offered only on a device that can check a strong biometric.
     */
    public static boolean isBiometricFeatureEnabled(Context context)
    {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }
}

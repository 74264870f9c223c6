package com.brivitra.patientengagement.authentication.login.utilities

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.authentication.R
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Biometric login: the prompt unlocks a cipher of the organization's key in the device's key store. The key needs a
 * biometric check for every use and is invalidated when the enrolled biometrics change.
 */
object BiometricUtils {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS_PREFIX = "BiometricLogin_"

    /**
     * Hears how the biometric check ended.
     */
    interface IOnBiometricLogin {
        fun onBiometricsChanged()

        fun onFailure()

        fun onMaxAttempts()

        fun onPermanentLockout()

        fun onSuccess(result: BiometricPrompt.AuthenticationResult)
    }

    @JvmStatic
    fun showBiometricPrompt(fragment: Fragment, brandName: String?, callback: IOnBiometricLogin, orgId: String) {
        val cipher = try {
            createCipher(KEY_ALIAS_PREFIX + orgId)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // The enrolled biometrics changed since the key was made: it can't be used again.
            KeyStore.getInstance(KEY_STORE).apply { load(null) }.deleteEntry(KEY_ALIAS_PREFIX + orgId)
            callback.onBiometricsChanged()
            return
        } catch (e: GeneralSecurityException) {
            callback.onFailure()
            return
        }

        val prompt = BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    callback.onSuccess(result)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    when (errorCode) {
                        BiometricPrompt.ERROR_LOCKOUT -> callback.onMaxAttempts()
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> callback.onPermanentLockout()
                        // The user or the system closed the prompt: nothing to tell.
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED -> Unit
                        else -> callback.onFailure()
                    }
                }
            })
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(fragment.getString(R.string.wp_login_biometric_prompt_title, brandName ?: ""))
            .setNegativeButtonText(fragment.getString(R.string.wp_generic_cancel))
            .build()
        prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * A cipher of the organization's key, made the first time it is needed.
     */
    private fun createCipher(alias: String): Cipher {
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        val key = keyStore.getKey(alias, null) as SecretKey?
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE).run {
                init(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true)
                        .build()
                )
                generateKey()
            }
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
    }
}

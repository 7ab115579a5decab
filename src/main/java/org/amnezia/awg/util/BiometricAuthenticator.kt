/*
 * Asks the user to confirm with a weak biometric or the device credential, and reports the outcome
 * to a callback as a Result. When BiometricManager reports anything other than BIOMETRIC_SUCCESS,
 * the callback gets HardwareUnavailableOrDisabled at once and no prompt appears. Otherwise a
 * BiometricPrompt is attached to the fragment, with BiometricAuthCallback forwarding its events,
 * and the prompt is shown with the given title.
 */
package org.amnezia.awg.util

import androidx.annotation.StringRes
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** Asks the user to confirm with a biometric or the device credential before something is shown. */
object BiometricAuthenticator {
    /**
     * Because the device credential is allowed, the prompt info sets no negative button.
     */
    private const val AUTHENTICATORS = Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL

    sealed class Result {
        data class Success(val cryptoObject: BiometricPrompt.CryptoObject?) : Result()
        data class Failure(val code: Int?, val message: String) : Result()
        object Cancelled : Result()
        object HardwareUnavailableOrDisabled : Result()
    }

    /** Reports HardwareUnavailableOrDisabled at once when the device can't authenticate. */
    fun authenticate(@StringRes dialogTitle: Int, fragment: Fragment, callback: (Result) -> Unit) {
        val context = fragment.requireContext()
        if (BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            callback(Result.HardwareUnavailableOrDisabled)
            return
        }
        val prompt = BiometricPrompt(
            fragment,
            ContextCompat.getMainExecutor(context),
            BiometricAuthCallback(callback, fragment)
        )
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(fragment.getString(dialogTitle))
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(promptInfo)
    }
}

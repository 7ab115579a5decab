/*
 * Turns BiometricPrompt callbacks into one result callback that receives a
 * BiometricAuthenticator.Result. Error codes are sorted into three groups: cancellation, missing
 * hardware or credentials, and other failures that keep the code and a formatted message.
 */
package org.amnezia.awg.util

import android.util.Log
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import com.cevikvpn.app.R

class BiometricAuthCallback(
    private val callback: (BiometricAuthenticator.Result) -> Unit,
    private val fragment: Fragment
) : BiometricPrompt.AuthenticationCallback() {

    /**
     * A rejected attempt does not close the prompt, so this can fire several times; each time it
     * sends a Failure with a null error code.
     */
    override fun onAuthenticationFailed() {
        callback(BiometricAuthenticator.Result.Failure(null, fragment.getString(R.string.biometric_auth_error)))
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Log.d("AmneziaWG/BiometricAuthenticator", "BiometricAuthentication error: errorCode=$errorCode, msg=$errString")
        // For example, ERROR_USER_CANCELED gives Cancelled, while any code not listed here, such
        // as a lockout, becomes Failure with that code.
        val result = when (errorCode) {
            BiometricPrompt.ERROR_CANCELED,
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> BiometricAuthenticator.Result.Cancelled

            BiometricPrompt.ERROR_NO_BIOMETRICS,
            BiometricPrompt.ERROR_HW_UNAVAILABLE,
            BiometricPrompt.ERROR_HW_NOT_PRESENT,
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> BiometricAuthenticator.Result.HardwareUnavailableOrDisabled

            else -> BiometricAuthenticator.Result.Failure(
                errorCode,
                fragment.resources.getString(R.string.biometric_auth_error_reason, errString)
            )
        }
        callback(result)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // The crypto object is passed on as it stands and may be null if none was given to the
        // prompt.
        callback(BiometricAuthenticator.Result.Success(result.cryptoObject))
    }
}

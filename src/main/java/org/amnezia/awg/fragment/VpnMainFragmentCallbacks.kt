/*
 * Handles two results delivered back to VpnMainFragment: the answer from the system VPN permission
 * dialog and a fragment-result signal that a tunnel was created. A granted permission resumes the
 * connection saved in pendingTunnel. A denial drops it and resets the UI.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentResultListener

class VpnMainFragmentCallbacks(val fragment: VpnMainFragment) : ActivityResultCallback<ActivityResult>, FragmentResultListener {
    override fun onActivityResult(result: ActivityResult) {
        val f = fragment
        Log.d(f.TAG, "[VPN] Результат диалога: ${result.resultCode}")
        
        if (result.resultCode == Activity.RESULT_OK) {
            Log.d(f.TAG, "[VPN] Разрешение получено! Подключаем...")
            val tunnel = f.pendingTunnel
            // Cleared before connecting, so a later result cannot reuse the same tunnel.
            f.pendingTunnel = null
            tunnel?.let { f.performTunnelConnection(it) }
        } else {
            Log.w(f.TAG, "[VPN] Пользователь отклонил разрешение")
            f.pendingTunnel = null
            Toast.makeText(f.requireContext(), "Разрешение на VPN не получено", Toast.LENGTH_LONG).show()
            
            // classId 1 of VpnMainFragmentUiRunnable sets the UI state to DOWN.
            Handler(Looper.getMainLooper()).post(VpnMainFragmentUiRunnable(f, 1))
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        val f = fragment
        Log.d(f.TAG, "[UI] 📡 Получен сигнал о создании туннеля! Перезагружаем...")
        // Any request key triggers the reload; the bundle is not read.
        f.loadTunnelsWithRetry()
    }
}

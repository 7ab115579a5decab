/*
 * Shows a dialog that cannot be cancelled and turns a login, with an optional password, into
 * imported VPN tunnels. The activation button starts a coroutine in the fragment's lifecycle
 * scope. It fetches an "nl" config, imports it as a tunnel, stores a subscription entry and
 * credentials, and marks that tunnel selected. It then tries the same for an optional "de" config.
 * Finally it polls the tunnel manager once a second, up to 30 times, and closes the dialog, asking
 * the fragment in detail_container to reload when one is found. Every failure path calls
 * restoreButton, so the user can try again.
 */
package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.cevikvpn.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import org.amnezia.awg.Application
import org.amnezia.awg.databinding.DialogActivationBinding
import org.amnezia.awg.util.ApiConfigFetcher
import org.amnezia.awg.util.CredentialsStore
import org.amnezia.awg.util.OperatorDetector
import org.amnezia.awg.util.SubscriptionEntry
import org.amnezia.awg.util.SubscriptionStore
import org.amnezia.awg.util.TunnelImporter

class FirstLaunchDialogFragment : DialogFragment() {

    private var _binding: DialogActivationBinding? = null
    /**
     * This works only between onCreateDialog and onDestroyView; after _binding is cleared, any
     * access throws a NullPointerException.
     */
    private val binding get() = _binding!!
    private val TAG = "SampleApp_Activation"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = DialogActivationBinding.inflate(layoutInflater)
        // The back button and taps outside do not close the dialog, so it closes only through the
        // dismissAllowingStateLoss calls in the activation flow.
        isCancelable = false

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)

        val alertDialog = builder.create()
        // The shared layout's buttons serve other roles here: site, trial bot and activation.
        binding.trialButton.text = "Наш сайт"
        binding.activateButton.text = "Пробный доступ"
        binding.cancelButton.text = "Активировать"

        // Ссылка → сайт
        binding.trialButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example")))
        }

        // Пробный доступ → Telegram бот
        binding.activateButton.setOnClickListener {
            // The device's ANDROID_ID goes into the bot's start parameter, so each trial request
            // names its device; a null id would be written as the text null.
            val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
            val botUrl = "https://t.me/ExampleServiceBot?start=trial_$androidId"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(botUrl)))
        }

        // Кнопка "Активировать" (применить данные) → импорт → подписка → Netherlands
        binding.cancelButton.setOnClickListener {
            val login = binding.loginEditText.text?.toString()?.trim()
            // A missing field text becomes an empty password, and an empty password is what marks
            // the login as a code.
            val password = binding.passwordEditText.text?.toString()?.trim() ?: ""
            if (login.isNullOrEmpty()) {
                binding.loginEditText.error = "Введите логин или код"
                return@setOnClickListener
            }

            // Блокируем кнопку
            binding.cancelButton.isEnabled = false
            binding.cancelButton.text = "Загрузка..."

            lifecycleScope.launch {
                try {
                    // The detected preset goes to both the "nl" and "de" fetches.
                    val presetName = OperatorDetector.detectPreset(requireContext())
                    // Без пароля логин считается кодом: нормализуем его
                    val subscriptionKey = if (password.isEmpty()) {
                        // For example, a login typed as " ab12cd " is stored under the key
                        // "AB12CD". The fetches still send the login as typed, so this key serves
                        // only as the subscription identifier.
                        login.trim().uppercase(Locale.ROOT)
                    } else {
                        login
                    }

                    // 1. Получаем НИДЕРЛАНДЫ
                    val nlResult = ApiConfigFetcher.fetchConfig(
                        login, password, presetName, "nl"
                    )
                    // A failed fetch shows its exception message, or a generic word if there is
                    // none, and stops before anything is stored.
                    if (nlResult.isFailure) {
                        val error = nlResult.exceptionOrNull()?.message ?: "Ошибка"
                        Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
                        restoreButton()
                        return@launch
                    }
                    val nlConfig = nlResult.getOrNull()!!
                    Log.d(TAG, "✅ Конфиг NL получен, длина: ${nlConfig.length}")

                    binding.cancelButton.text = "Создание туннеля..."
                    // The import reports its own problems through this callback as toasts, so a
                    // null result only needs the button restored.
                    val tunnel = TunnelImporter.importTunnelDirect(nlConfig) { msg ->
                        Log.d(TAG, "Импорт: $msg")
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                    }
                    if (tunnel == null) {
                        restoreButton()
                        return@launch
                    }

                    // Сохраняем подписку NL
                    val countryNL = TunnelImporter.countryFromConfig(nlConfig)
                    val serverNL = TunnelImporter.serverCodeFromConfig(nlConfig)
                    SubscriptionStore.addOrUpdate(
                        SubscriptionEntry(subscriptionKey, tunnel.name, countryNL, serverNL)
                    )
                    // Only the "nl" tunnel becomes the selected one; a "de" tunnel added later
                    // does not change the selection.
                    SubscriptionStore.setSelectedTunnel(tunnel.name)
                    CredentialsStore.saveCredentials(tunnel.name, login, password)

                    // 2. Получаем ГЕРМАНИЮ
                    binding.cancelButton.text = "Добавляем Германию..."
                    var deSuccess = false
                    val deResult = ApiConfigFetcher.fetchConfig(
                        login, password, presetName, "de"
                    )
                    if (!deResult.isFailure) {
                        val deConfig = deResult.getOrNull()!!
                        // A "de" config whose server code reads anything other than "de" is
                        // skipped. The final toast then says Germany is unavailable, while the
                        // "nl" subscription stays saved.
                        if (TunnelImporter.serverCodeFromConfig(deConfig) == "de") {
                            val deTunnel = TunnelImporter.importTunnelDirect(deConfig) { msg ->
                                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                            }
                            if (deTunnel != null) {
                                val countryDE = TunnelImporter.countryFromConfig(deConfig)
                                SubscriptionStore.addOrUpdate(
                                    SubscriptionEntry(subscriptionKey, deTunnel.name, countryDE, "de")
                                )
                                CredentialsStore.saveCredentials(deTunnel.name, login, password)
                                deSuccess = true
                            }
                        }
                    }

                    // Финальное уведомление
                    val finalMsg = if (deSuccess) {
                        "Серверы Нидерланды и Германия добавлены"
                    } else {
                        "Германия временно недоступна, добавьте позже"
                    }
                    Toast.makeText(requireContext(), finalMsg, Toast.LENGTH_LONG).show()

                    // Фоновая проверка: до 30 попыток раз в секунду
                    Log.d(TAG, "Запуск фоновой проверки туннелей...")
                    var attempts = 0
                    // Each check comes after a one-second delay, so the first check runs after 1 s
                    // and the last after about 30 s. The first non-empty tunnel list ends the loop
                    // early.
                    while (attempts < 30) {
                        delay(1000)
                        attempts++
                        val tunnels = Application.getTunnelManager().getTunnels()
                        Log.d(TAG, "Проверка #$attempts: найдено туннелей: ${tunnels.size}")
                        if (tunnels.isNotEmpty()) {
                            Log.d(TAG, "Туннели найдены! Закрываем окно активации.")
                            // Уведомление о готовности
                            Toast.makeText(requireContext(), "Туннели успешно созданы!", Toast.LENGTH_SHORT).show()
                            val mainFragment = requireActivity().supportFragmentManager
                                .findFragmentById(R.id.detail_container)
                            // Only a VpnMainFragment is asked to reload; any other fragment, or
                            // none at all, is just logged.
                            if (mainFragment is VpnMainFragment) {
                                // Обновляем список
                                Log.d(TAG, "Вызываем loadTunnelsWithRetry() в VpnMainFragment")
                                mainFragment.loadTunnelsWithRetry()
                            }else{
                                Log.d(TAG, "VpnMainFragment не найден: $mainFragment")
                            }
                            // This form of dismissal does not throw when the activity has already
                            // saved its state.
                            dismissAllowingStateLoss()
                            return@launch
                        }
                    }
                    // After 30 empty checks the dialog closes anyway, with no reload requested.
                    Log.d(TAG, "Таймаут проверки. Закрываем окно.")
                    dismissAllowingStateLoss()
                } catch (e: Exception) {
                    // A cancel (the dialog destroyed) ends the work quietly; its view is gone.
                    if (e is CancellationException) throw e
                    // Any other exception from fetching or importing ends here. Subscriptions saved
                    // before the failure stay stored while the button is re-enabled for a retry.
                    Toast.makeText(requireContext(), "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
                    restoreButton()
                }
            }
        }

        return alertDialog
    }

    /**
     * Puts the button back to its enabled "Активировать" state, undoing the lock and progress
     * labels set during activation.
     */
    private fun restoreButton() {
        binding.cancelButton.isEnabled = true
        binding.cancelButton.text = "Активировать"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view objects once the dialog's view is destroyed.
        _binding = null
    }
}

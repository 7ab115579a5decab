/*
 * Runs an activation dialog that turns a login and password, or a subscription code when the
 * password is empty, into imported tunnels. The activate handler first looks for a stored
 * subscription with the same normalized code whose tunnel still exists. If one is found, it offers
 * to switch to that tunnel or, for codes only, to renew it instead of fetching again. Otherwise it
 * fetches an "nl" config, imports it, records the subscription, selection and credentials, then
 * tries a second "de" server. Success reaches the parent as the "tunnel_created" fragment result,
 * and then the dialog is dismissed.
 */
package org.amnezia.awg.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.cevikvpn.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.databinding.DialogActivationBinding
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.ApiConfigFetcher
import org.amnezia.awg.util.CredentialsStore
import org.amnezia.awg.util.OperatorDetector
import org.amnezia.awg.util.SubscriptionEntry
import org.amnezia.awg.util.SubscriptionStore
import org.amnezia.awg.util.TunnelImporter

class ActivationDialogFragment : DialogFragment() {
    private val TAG = "ExampleClient_Activation"
    /**
     * Holds the view binding from onCreateDialog until onDestroyView clears it; the binding getter
     * throws if it is read while this is null.
     */
    private var _binding: DialogActivationBinding? = null
    private val binding: DialogActivationBinding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the layout becomes the alert dialog's custom view
        // through setView.
        _binding = DialogActivationBinding.inflate(LayoutInflater.from(context))
        val builder = MaterialAlertDialogBuilder(requireContext()).apply {
            setView(binding.root)
        }
        val dialog = builder.create()

        binding.cancelButton.setOnClickListener {
            dismiss()
        }

        binding.trialButton.setOnClickListener {
            // ANDROID_ID is put into the start parameter, so the opened link carries a per-device
            // value; any app that handles ACTION_VIEW for that URI can open it.
            val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
            val url = "https://t.me/example_trial_helper?start=trial_$androidId"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        binding.activateButton.setOnClickListener {
            // Both fields are trimmed, and a null password becomes empty; an empty password is
            // what marks the input as a subscription code further down.
            val rawLogin = binding.loginEditText.text?.toString()?.trim()
            val password = binding.passwordEditText.text?.toString()?.trim() ?: ""

            // A null or blank login stops here with an error on the field and leaves the button
            // enabled.
            if (rawLogin.isNullOrEmpty()) {
                binding.loginEditText.error = "Введите логин или код"
                return@setOnClickListener
            }

            // The paths that keep the dialog open set the button back to enabled with its normal
            // label.
            binding.activateButton.isEnabled = false
            binding.activateButton.text = "Загрузка..."

            lifecycleScope.launch {
                // Нормализуем код: если пустой пароль — значит вводят код подписки
                val inputStr = if (password.isEmpty()) rawLogin.trim().uppercase() else rawLogin
                // With an empty password, input such as "ab12" becomes "AB12" before normalize; a
                // login used with a password keeps its case.
                val normalized = SubscriptionStore.normalize(inputStr)

                // Проверяем: есть ли уже добавленная подписка с таким кодом
                // ВАЖНО: сначала проверяем, потом показываем диалог
                val existingEntry = SubscriptionStore.getAll().firstOrNull { it.code == normalized }
                // Дополнительно проверяем что туннель реально существует
                val tunnelExists = existingEntry?.let {
                    // runCatching turns any exception from the tunnel manager into "not found", so
                    // a failed lookup leads to a fresh fetch.
                    runCatching {
                        Application.getTunnelManager().getTunnels().any { t -> t.name == it.tunnelName }
                    }.getOrDefault(false)
                } ?: false

                // Both checks must pass; an entry whose tunnel no longer exists is ignored and the
                // config is fetched again.
                if (existingEntry != null && tunnelExists) {
                    // The button is reset now because this branch ends without a fetch, whichever
                    // choice the user makes in the next dialog.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        binding.activateButton.isEnabled = true
                        binding.activateButton.text = "Получить конфиг"
                    }
                    val subsDialogBuilder = MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.subs_dialog_title)
                        .setMessage(getString(R.string.subs_dialog_message, inputStr))
                        .setPositiveButton(R.string.subs_action_switch) { _, _ ->
                            Application.get().applicationContext
                                .getSharedPreferences("CevikVPN_Prefs", Context.MODE_PRIVATE)
                                .edit().putString("selected_tunnel", existingEntry.tunnelName).apply()
                            // Switching writes the entry's tunnel name as "selected_tunnel" in the
                            // private prefs and then signals the parent with an empty result
                            // bundle.
                            parentFragmentManager.setFragmentResult("tunnel_created", Bundle())
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                // The state-loss variant lets the dismissal run even if the
                                // fragment state has already been saved.
                                dismissAllowingStateLoss()
                            }
                        }
                        .setNegativeButton(R.string.subs_action_cancel) { dialog, _ -> dialog.dismiss() }
                    // Продление доступно только для кода подписки
                    if (password.isEmpty()) {
                        // Renewal runs in this fragment's lifecycleScope, so it is cancelled if
                        // the fragment's lifecycle is destroyed.
                        subsDialogBuilder.setNeutralButton(R.string.subs_action_renew) { _, _ ->
                            lifecycleScope.launch { renewSubscription(inputStr, existingEntry) }
                        }
                    }
                    subsDialogBuilder.show()
                    // Ends the coroutine; the fetch below runs only when no subscription with a
                    // live tunnel matches.
                    return@launch
                }

                // Пробуем определить регион
                val preset = OperatorDetector.detectPreset(requireContext())

                // Запрашиваем конфиг Нидерландов
                val configResult = ApiConfigFetcher.fetchConfig(rawLogin, password, preset, "nl")
                // On failure the exception message is shown, or a fallback text when it has none,
                // and the button is reset.
                if (configResult.isFailure) {
                    val error = configResult.exceptionOrNull()
                    Toast.makeText(requireContext(), error?.message ?: "Неизвестная ошибка", Toast.LENGTH_LONG).show()
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        binding.activateButton.isEnabled = true
                        binding.activateButton.text = "Получить конфиг"
                    }
                    return@launch
                }

                val configText = configResult.getOrThrow()
                // Import errors are shown through the callback; a null tunnel takes the final else
                // branch, which only re-enables the button.
                val tunnel = TunnelImporter.importTunnelDirect(configText) { err ->
                    Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show()
                }

                if (tunnel != null) {
                    // The entry stores inputStr, meaning the upper-cased code or the raw login,
                    // with the tunnel name and the country and server code read from the config
                    // text.
                    SubscriptionStore.addOrUpdate(
                        SubscriptionEntry(
                            inputStr,
                            tunnel.name,
                            TunnelImporter.countryFromConfig(configText),
                            TunnelImporter.serverCodeFromConfig(configText)
                        )
                    )
                    // The Netherlands tunnel is selected before the second server is tried, so a
                    // German failure still leaves a selected tunnel.
                    SubscriptionStore.setSelectedTunnel(tunnel.name)
                    CredentialsStore.saveCredentials(tunnel.name, rawLogin, password)

                    // Добавляем второй сервер — Германию
                    _binding?.activateButton?.text = "Добавляем Германию..."
                    val deResult = ApiConfigFetcher.fetchConfig(rawLogin, password, preset, "de")
                    var deTunnel: ObservableTunnel? = null
                    if (deResult.isSuccess) {
                        val deConfig = deResult.getOrThrow()
                        val deServerCode = TunnelImporter.serverCodeFromConfig(deConfig)
                        // Only a config whose server code reads "de" is imported; any other code
                        // is treated like a failed fetch and only changes the final message.
                        if (deServerCode == "de") {
                            deTunnel = TunnelImporter.importTunnelDirect(deConfig) { err ->
                                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show()
                            }
                            if (deTunnel != null) {
                                SubscriptionStore.addOrUpdate(
                                    SubscriptionEntry(inputStr, deTunnel.name, TunnelImporter.countryFromConfig(deConfig), deServerCode)
                                )
                                CredentialsStore.saveCredentials(deTunnel.name, rawLogin, password)
                            }
                        }
                    }

                    // Either way the flow ends as a success, because the first tunnel is already
                    // stored and selected.
                    val msg = if (deTunnel != null) "Серверы Нидерланды и Германия добавлены"
                              else "Германия временно недоступна, добавьте позже"
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()

                    parentFragmentManager.setFragmentResult("tunnel_created", Bundle())
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        dismissAllowingStateLoss()
                    }
                } else {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        binding.activateButton.isEnabled = true
                        binding.activateButton.text = "Получить конфиг"
                    }
                }
            }
        }

        return dialog
    }

    /**
     * Clearing the binding drops the reference to the view hierarchy once the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Fetches a config for each stored entry with this code, using the entry's server or "nl" when
     * it has none, and an empty password, since renewal is offered only for codes. Example:
     * entries for "nl" and "de" give two fetches; if "de" fails, its old tunnel stays and only
     * "nl" is replaced.
     */
    private suspend fun renewSubscription(code: String, entry: SubscriptionEntry) {
        // Каждая подписка с этим кодом получает свежий конфиг своего сервера
        val preset = OperatorDetector.detectPreset(requireContext())
        // renewedSelected tracks the new name of the tunnel the dialog was opened for, so the
        // selection can follow it across the rename.
        var renewedSelected: String? = null
        var renewedAny = false
        for (sub in SubscriptionStore.getAll().filter { it.code == code }) {
            val result = ApiConfigFetcher.fetchConfig(code, "", preset, sub.server ?: "nl")
            if (result.isFailure) {
                // The old tunnel stays when its new config cannot be fetched.
                Toast.makeText(requireContext(), result.exceptionOrNull()?.message ?: "Неизвестная ошибка", Toast.LENGTH_LONG).show()
                continue
            }
            val configText = result.getOrThrow()
            // Старый туннель удаляется, новый импортируется (имя освобождается для него)
            val oldTunnel = Application.getTunnelManager().getTunnels().firstOrNull { it.name == sub.tunnelName }
            if (oldTunnel != null) {
                withContext(Dispatchers.IO) { Application.getTunnelManager().delete(oldTunnel) }
            }
            // A null import skips the rename, and this entry is not counted as renewed.
            val newTunnel = TunnelImporter.importTunnelDirect(configText) { err ->
                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show()
            } ?: continue
            // The entry keeps code, label and server under the new tunnel name.
            SubscriptionStore.renameTunnel(sub.tunnelName, newTunnel.name)
            if (sub.tunnelName == entry.tunnelName) renewedSelected = newTunnel.name
            renewedAny = true
        }
        // Nothing renewed: the dialog stays open for another try.
        if (!renewedAny) return
        // Falls back to the original tunnel name when another entry was renewed but the one the
        // dialog opened for was not.
        SubscriptionStore.setSelectedTunnel(renewedSelected ?: entry.tunnelName)
        Toast.makeText(requireContext(), "Подписка обновлена", Toast.LENGTH_SHORT).show()
        parentFragmentManager.setFragmentResult("tunnel_created", Bundle())
        dismissAllowingStateLoss()
    }
}

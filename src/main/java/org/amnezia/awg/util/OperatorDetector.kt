/*
 * Picks an integer preset from the device's current network operator. It first looks up the first
 * five characters of the operator code in MCC_MNC_TO_PRESET, then tries a case-insensitive
 * substring match of the operator name against NAME_KEYWORDS, and otherwise returns 0. Any
 * exception is logged and also gives 0.
 */
package org.amnezia.awg.util

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

/**
 * Определяет пресет обфускации по текущему оператору сети.
 *
 * Использует MCC+MNC коды и имена операторов для подбора подходящего пресета.
 * Всегда возвращает пресет — если оператор не определён, возвращает стандартный (0).
 */
object OperatorDetector {

    // Маппинг MCC+MNC на пресет
    @JvmField
    val MCC_MNC_TO_PRESET = mapOf(
        "25001" to 1,
        "25002" to 1,
        "25003" to 1,
        "25005" to 1,
        "25011" to 1,
        "25020" to 1,
        "25032" to 1,
        "25035" to 1,
        "25099" to 1
    )

    // Ключевые слова в имени оператора
    @JvmField
    val NAME_KEYWORDS = mapOf(
        "мтс" to 1, "mts" to 1,
        "мегафон" to 1, "megafon" to 1,
        "билайн" to 1, "beeline" to 1,
        "tele2" to 1, "теле2" to 1,
        "йота" to 1, "yota" to 1,
        "ростелеком" to 1, "rostelecom" to 1,
        "тинькофф" to 1, "tinkoff" to 1,
        "miranda" to 1, "миранда" to 1,
        "7telecom" to 1, "7телеком" to 1,
        "семь телеком" to 1, "семьтелеком" to 1,
        "+7tecom" to 1
    )

    @JvmStatic
    fun detectPreset(context: Context): Int {
        return try {
            // The safe cast gives null if the service is missing or of another type, and both
            // strings then become empty, so the result is 0.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val networkOperator = telephonyManager?.networkOperator ?: ""
            val operatorName = telephonyManager?.networkOperatorName ?: ""
            // Only the first five characters are kept, so "250011" becomes "25001" and maps to 1.
            // Shorter codes become "", which is not a key.
            val mccMnc = if (networkOperator.length >= 5) networkOperator.substring(0, 5) else ""

            // Сначала по MCC+MNC
            var preset = MCC_MNC_TO_PRESET[mccMnc]

            // Если не найден — по имени оператора
            if (preset == null && operatorName.isNotBlank()) {
                val lowerName = operatorName.lowercase()
                // mapOf keeps insertion order, so the first matching keyword wins.
                for ((keyword, presetId) in NAME_KEYWORDS) {
                    // For example, "MTS RUS" lowercases to "mts rus" and contains "mts", which
                    // gives preset 1.
                    if (lowerName.contains(keyword)) {
                        preset = presetId
                        break
                    }
                }
            }

            if (preset == null) {
                // The full operator code is logged, not the five-character key.
                Log.d("CevikVPN_Obfuscation", "Оператор не определён (MCC+MNC='$networkOperator', name='$operatorName') -> пресет 0")
                0
            } else {
                Log.d("CevikVPN_Obfuscation", "Оператор MCC+MNC='$networkOperator' name='$operatorName' -> пресет $preset")
                preset
            }
        } catch (e: Exception) {
            Log.e("CevikVPN_Obfuscation", "Ошибка детекта оператора", e)
            0
        }
    }
}

/*
 * Turns raw counts into localized display strings: byte totals become binary-unit amounts, and an
 * epoch timestamp becomes an elapsed-time phrase. Both functions read string resources through the
 * application context, so Application must already be available when they are called. The
 * elapsed-time path splits seconds into days, hours, minutes and seconds, keeps only the non-zero
 * parts, and joins them into the handshake template.
 */
package org.amnezia.awg.util

import android.icu.text.ListFormatter
import android.icu.text.MeasureFormat
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.os.Build

import com.cevikvpn.app.R

import java.util.ArrayList
import java.util.Locale

import org.amnezia.awg.Application

abstract class QuantityFormatter {
    companion object {
        @JvmStatic
        fun formatBytes(bytes: Long): String {
            val context = Application.get().applicationContext
            // Thresholds rise by powers of 1024, and each branch divides as a Double so the
            // resource can show fractions; for example, 1536 bytes gives 1.5 KiB.
            if (bytes < 1024)
                return context.getString(R.string.transfer_bytes, bytes)
            if (bytes < 1024 * 1024)
                return context.getString(R.string.transfer_kibibytes, 1.0 * bytes / 1024)
            if (bytes < 1024 * 1024 * 1024)
                return context.getString(R.string.transfer_mibibytes, 1.0 * bytes / (1024 * 1024))
            // 1024.toLong() forces Long arithmetic, because 1024 to the fourth power overflows
            // Int.
            if (bytes < 1024.toLong() * 1024 * 1024 * 1024)
                return context.getString(R.string.transfer_gibibytes, 1.0 * bytes / (1024 * 1024 * 1024))
            // Every value from 1 TiB upward lands here, since there is no larger unit.
            return context.getString(R.string.transfer_tibibytes,
                    1.0 * bytes / (1024 * 1024 * 1024) / 1024)
        }

        @JvmStatic
        fun formatEpochAgo(epochMillis: Long): String {
            // Integer division truncates to whole seconds, so a future timestamp or one under a
            // second old gives zero or less.
            var elapsedTotalSec = (System.currentTimeMillis() - epochMillis) / 1000
            // This case returns the plain "now" phrase instead of an empty list.
            if (elapsedTotalSec <= 0) {
                val relativeDateTimeFormatter = RelativeDateTimeFormatter.getInstance()
                return relativeDateTimeFormatter.format(RelativeDateTimeFormatter.Direction.PLAIN,
                        RelativeDateTimeFormatter.AbsoluteUnit.NOW)
            }
            val measureFormatter: MeasureFormat = MeasureFormat.getInstance(Locale.getDefault(),
                    MeasureFormat.FormatWidth.WIDE)
            val elapsedComponents = ArrayList<String>(4)
            // Each unit takes its whole count and subtracts it, so the remainder feeds the next
            // unit; for example, 90061 s gives 1 day, 1 hour, 1 minute, 1 second.
            if (elapsedTotalSec >= 86400) {
                val days = elapsedTotalSec / 86400
                elapsedComponents.add(
                        measureFormatter.format(Measure(days, MeasureUnit.DAY)))
                elapsedTotalSec -= days * 86400
            }
            if (elapsedTotalSec >= 3600) {
                val hours = elapsedTotalSec / 3600
                elapsedComponents.add(
                        measureFormatter.format(Measure(hours, MeasureUnit.HOUR)))
                elapsedTotalSec -= hours * 3600
            }
            if (elapsedTotalSec >= 60) {
                val minutes = elapsedTotalSec / 60
                elapsedComponents.add(
                        measureFormatter.format(Measure(minutes, MeasureUnit.MINUTE)))
                elapsedTotalSec -= minutes * 60
            }
            // Zero leftover seconds are dropped, so 3600 s gives only "1 hour".
            if (elapsedTotalSec > 0) {
                elapsedComponents.add(
                        measureFormatter.format(Measure(elapsedTotalSec, MeasureUnit.SECOND)))
            }
            // Below Android 13 the parts are joined with a fixed ", " separator rather than
            // locale-aware list formatting.
            val elapsed: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                elapsedComponents.joinToString()
            else
                ListFormatter.getInstance(Locale.getDefault(),
                                ListFormatter.Type.UNITS, ListFormatter.Width.SHORT)
                        .format(elapsedComponents)
            return Application.get().applicationContext.getString(
                    R.string.latest_handshake_ago, elapsed
            )
        }
    }
}

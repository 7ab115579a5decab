package org.amnezia.awg.widget

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps only the characters a field allows, up to its length. Kind 0 is a base64 key (A-Z, a-z,
 * 0-9, '+', '/', '=', 44 characters), kind 1 a tunnel name ([a-zA-Z0-9_=+.-], 15 characters).
 */
class KeyInputFilter(private val kind: Int) : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val maxLength = if (kind == 0) KEY_LENGTH else NAME_LENGTH
        val room = maxLength - (dest.length - (dend - dstart))
        val accepted = StringBuilder()
        for (i in start until end) {
            val c = source[i]
            if (accepted.length < room && isAllowed(c)) {
                accepted.append(c)
            }
        }
        // null keeps the source as it is, spans included.
        return if (accepted.length == end - start) null else accepted
    }

    private fun isAllowed(c: Char): Boolean {
        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') {
            return true
        }
        return if (kind == 0) c == '+' || c == '/' || c == '=' else c in "_=+.-"
    }

    private companion object {
        const val KEY_LENGTH = 44
        const val NAME_LENGTH = 15
    }
}

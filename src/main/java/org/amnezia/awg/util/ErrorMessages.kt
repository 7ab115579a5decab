/*
 * Turns a throwable into text for the user: it follows the cause chain to its deepest cause and
 * returns that cause's localized message, or else a string resource, which names the cause's class
 * when there is one.
 */
package org.amnezia.awg.util

import com.cevikvpn.app.R
import org.amnezia.awg.Application

/**
 * Текст ошибки для пользователя: сообщение первопричины, иначе общий текст.
 */
object ErrorMessages {

    @JvmStatic
    fun get(throwable: Throwable?): String {
        val context = Application.get().applicationContext
        if (throwable == null) return context.getString(R.string.unknown_error)
        val root = rootCause(throwable)
        val message = root.localizedMessage
        if (!message.isNullOrBlank()) return message
        return context.getString(R.string.unknown_error_named, root.javaClass.simpleName)
    }

    private fun rootCause(throwable: Throwable): Throwable {
        var current = throwable
        // Цепочка причин может замыкаться на себя
        val seen = HashSet<Throwable>()
        // add returns false for a throwable already seen, so a chain that loops back ends here
        // instead of spinning forever.
        while (seen.add(current)) {
            current = current.cause ?: break
        }
        return current
    }
}

package org.amnezia.awg.databinding

import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.widget.TextView
import androidx.databinding.InverseBindingListener
import com.cevikvpn.app.R

/**
 * The text adapters the bindings call: one filter, text set without moving the cursor when it is
 * unchanged, and a watcher that reports edits back to the binding.
 */
object BindingAdapters {
    @JvmStatic
    fun setFilter(view: TextView, filter: InputFilter?) {
        view.filters = if (filter == null) arrayOf() else arrayOf(filter)
    }

    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) {
        val oldText = view.text
        if (text === oldText || (text == null && oldText.isEmpty())) {
            return
        }
        if (text is Spanned) {
            if (text == oldText) {
                return
            }
        } else if (!haveContentsChanged(text, oldText)) {
            return
        }
        view.text = text
    }

    /** Replaces the watcher installed by an earlier call (kept in a tag); null only removes it. */
    @JvmStatic
    fun setTextWatcher(view: TextView, textAttrChanged: InverseBindingListener?) {
        val newWatcher = if (textAttrChanged == null) null else object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                textAttrChanged.onChange()
            }
        }
        val oldWatcher = view.getTag(R.id.binding_text_watcher) as TextWatcher?
        view.setTag(R.id.binding_text_watcher, newWatcher)
        if (oldWatcher != null) {
            view.removeTextChangedListener(oldWatcher)
        }
        if (newWatcher != null) {
            view.addTextChangedListener(newWatcher)
        }
    }

    @JvmStatic
    fun getTextString(view: TextView): String = view.text.toString()

    private fun haveContentsChanged(str1: CharSequence?, str2: CharSequence?): Boolean {
        if ((str1 == null) != (str2 == null)) {
            return true
        } else if (str1 == null) {
            return false
        }
        val length = str1.length
        if (length != str2!!.length) {
            return true
        }
        for (i in 0 until length) {
            if (str1[i] != str2[i]) {
                return true
            }
        }
        return false
    }
}

package org.amnezia.awg.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.amnezia.awg.databinding.BindingAdapters.getTextString
import org.amnezia.awg.databinding.BindingAdapters.setFilter
import org.amnezia.awg.databinding.BindingAdapters.setText
import org.amnezia.awg.databinding.BindingAdapters.setTextWatcher
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.viewmodel.PeerProxy
import org.amnezia.awg.widget.KeyInputFilter

/**
 * Binds one PeerProxy both ways: its fields fill the texts, edited texts are written back, and the
 * delete button takes the peer out of its config. Slots: 0 root, 1 public key, 2 pre-shared key,
 * 3 allowed IPs, 4 endpoint, 5 persistent keepalive, 6 delete button.
 */
class TunnelEditorPeerBindingImpl private constructor(
    view: View,
    objects: Array<Any?>
) : TunnelEditorPeerBinding(view, objects[1] as TextInputEditText, objects[2] as TextInputEditText, objects[3] as TextInputEditText, objects[4] as TextInputEditText, objects[5] as TextInputEditText, objects[6] as MaterialButton) {
    /** 0x1: the item was set or changed; 0x2: watchers, filters and the delete listener are due. */
    var mDirtyFlags: Long = 0x3L

    constructor(view: View) : this(view, ViewDataBinding.mapBindings(view, 7, null))

    init {
        view.setTag(null)
        publicKeyText.setTag(null)
        preSharedKeyText.setTag(null)
        allowedIpsText.setTag(null)
        endpointText.setTag(null)
        persistentKeepaliveText.setTag(null)
        deleteButton.setTag(null)
        setRootTag(view)
        requestRebind()
    }

    override fun setItem(item: PeerProxy?) {
        mItem = item
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x1L
        }
        requestRebind()
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun hasPendingBindings(): Boolean = synchronized(this) { mDirtyFlags != 0L }

    /** Any property change of the bound peer refreshes its texts; unchanged texts are skipped. */
    override fun onFieldChange(localFieldId: Int, fieldId: Int, sender: Any?): Boolean {
        if (localFieldId != 0) {
            return false
        }
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x1L
        }
        return true
    }

    override fun executeBindings() {
        val dirtyFlags: Long = synchronized(this) {
            val flags = mDirtyFlags
            mDirtyFlags = 0L
            flags
        }
        val item = mItem
        if ((dirtyFlags and 0x2L) != 0L) {
            setFilter(publicKeyText, KeyInputFilter(0))
            setFilter(preSharedKeyText, KeyInputFilter(0))
            setTextWatcher(publicKeyText) { mItem?.publicKey = getTextString(publicKeyText) }
            setTextWatcher(preSharedKeyText) { mItem?.preSharedKey = getTextString(preSharedKeyText) }
            setTextWatcher(allowedIpsText) { mItem?.allowedIps = getTextString(allowedIpsText) }
            setTextWatcher(endpointText) { mItem?.endpoint = getTextString(endpointText) }
            setTextWatcher(persistentKeepaliveText) {
                mItem?.persistentKeepalive = getTextString(persistentKeepaliveText)
            }
            deleteButton.setOnClickListener { mItem?.unbind() }
        }
        if ((dirtyFlags and 0x3L) != 0L) {
            updateRegistration(0, item)
            setText(publicKeyText, item?.publicKey)
            setText(preSharedKeyText, item?.preSharedKey)
            setText(allowedIpsText, item?.allowedIps)
            setText(endpointText, item?.endpoint)
            setText(persistentKeepaliveText, item?.persistentKeepalive)
        }
    }

    /** Calls the editor fragment: id 1 asks for the application list, id 2 is a tap on the key. */
    class OnClickListenerImpl(private val id: Int) : View.OnClickListener {
        var value: TunnelEditorFragment? = null

        override fun onClick(view: View) {
            when (id) {
                1 -> value?.onRequestSetExcludedIncludedApplications(view)
                2 -> value?.onKeyClick(view)
            }
        }
    }

    /** Tells the editor fragment when the private key field gains or loses focus. */
    class OnFocusChangeListenerImpl : View.OnFocusChangeListener {
        var value: TunnelEditorFragment? = null

        override fun onFocusChange(view: View, hasFocus: Boolean) {
            value?.onKeyFocusChange(view, hasFocus)
        }
    }
}

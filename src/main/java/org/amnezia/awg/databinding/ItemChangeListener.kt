package org.amnezia.awg.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.ObservableList
import java.util.IdentityHashMap
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.viewmodel.PeerProxy

/**
 * Keeps one tunnel_editor_peer view per peer in container, in the list's order. Views of peers
 * still in the list are kept on a change; views of removed peers are unbound and dropped.
 */
class ItemChangeListener(
    private val container: ViewGroup,
    private val fragment: TunnelEditorFragment?
) {
    private var list: ObservableList<PeerProxy>? = null
    private var bindings = IdentityHashMap<PeerProxy, TunnelEditorPeerBinding>()

    private val callback = object : ObservableList.OnListChangedCallback<ObservableList<PeerProxy>>() {
        override fun onChanged(sender: ObservableList<PeerProxy>) = rebuild()

        override fun onItemRangeChanged(sender: ObservableList<PeerProxy>, positionStart: Int, itemCount: Int) = rebuild()

        override fun onItemRangeInserted(sender: ObservableList<PeerProxy>, positionStart: Int, itemCount: Int) = rebuild()

        override fun onItemRangeMoved(sender: ObservableList<PeerProxy>, fromPosition: Int, toPosition: Int, itemCount: Int) = rebuild()

        override fun onItemRangeRemoved(sender: ObservableList<PeerProxy>, positionStart: Int, itemCount: Int) = rebuild()
    }

    fun setList(newList: ObservableList<PeerProxy>?) {
        list?.removeOnListChangedCallback(callback)
        list = newList
        newList?.addOnListChangedCallback(callback)
        rebuild()
    }

    private fun rebuild() {
        val old = bindings
        bindings = IdentityHashMap()
        container.removeAllViews()
        val inflater = if (fragment != null && fragment.isAdded) fragment.layoutInflater else LayoutInflater.from(container.context)
        for (item in list ?: emptyList()) {
            val binding = old.remove(item) ?: TunnelEditorPeerBinding.inflate(inflater, container, false).also {
                it.setItem(item)
                it.executePendingBindings()
            }
            bindings[item] = binding
            container.addView(binding.root)
        }
        for (binding in old.values) {
            binding.setItem(null)
            binding.executePendingBindings()
        }
    }
}

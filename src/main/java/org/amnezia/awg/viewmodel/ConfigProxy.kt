/*
 * Builds editable proxies for a Config's interface and for each peer, and binds every peer back to
 * this proxy so it can take itself out of the list. resolve rebuilds a Config from the edited text
 * and lets BadConfigException through.
 */
package org.amnezia.awg.viewmodel

import androidx.databinding.ObservableArrayList
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config

/** The editable form of a Config: its interface and its peers. */
class ConfigProxy(config: Config) {
    val interface_ = InterfaceProxy(config.`interface`)
    val peers = ObservableArrayList<PeerProxy>()

    init {
        for (peer in config.peers) {
            val proxy = PeerProxy(peer)
            peers.add(proxy)
            proxy.bind(this)
        }
    }

    @Throws(BadConfigException::class)
    fun resolve(): Config = Config(interface_.resolve(), peers.map { it.resolve() })
}

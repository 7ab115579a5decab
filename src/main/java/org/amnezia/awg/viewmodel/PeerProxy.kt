/*
 * Mirrors the five attributes of one Peer as editable text; each setter notifies a fixed property
 * id. The proxy keeps a link to its owning ConfigProxy so that it can remove itself from that
 * config's list. resolve trims every value, builds a new Peer and lets BadConfigException through.
 */
package org.amnezia.awg.viewmodel

import androidx.databinding.BaseObservable
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Peer

/** The editable text of one [Peer] section; each setter notifies its property id. */
class PeerProxy() : BaseObservable() {
    var publicKey: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(PUBLIC_KEY)
        }
    var preSharedKey: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(PRE_SHARED_KEY)
        }
    var allowedIps: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(ALLOWED_IPS)
        }
    var endpoint: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(ENDPOINT)
        }
    var persistentKeepalive: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(PERSISTENT_KEEPALIVE)
        }
    /**
     * Set by bind and cleared by unbind; while it is null, unbind removes nothing.
     */
    private var owner: ConfigProxy? = null

    /**
     * These assignments go through the setters, so they notify before any observer can have
     * registered.
     */
    constructor(other: Peer) : this() {
        publicKey = other.get("PublicKey")
        preSharedKey = other.get("PresharedKey")
        allowedIps = other.get("AllowedIPs")
        endpoint = other.get("Endpoint")
        persistentKeepalive = other.get("PersistentKeepalive")
    }

    /** Remembers the config whose peer list holds this peer. */
    fun bind(config: ConfigProxy) {
        owner = config
    }

    /** Takes this peer out of its config's list. */
    fun unbind() {
        // Removing the peer from the ObservableArrayList notifies the list's observers. owner is
        // cleared afterwards, so a second unbind does nothing.
        owner?.peers?.remove(this)
        owner = null
    }

    @Throws(BadConfigException::class)
    fun resolve(): Peer {
        val attributes = linkedMapOf(
            "PublicKey" to publicKey,
            "PresharedKey" to preSharedKey,
            "AllowedIPs" to allowedIps,
            "Endpoint" to endpoint,
            "PersistentKeepalive" to persistentKeepalive
        )
        return Peer(attributes.mapValues { it.value.trim() })
    }

    /**
     * Property ids passed to notifyPropertyChanged. PUBLIC_KEY has the same value that
     * InterfaceProxy notifies for its public key.
     */
    companion object {
        const val ALLOWED_IPS = 3
        const val ENDPOINT = 11
        const val PERSISTENT_KEEPALIVE = 35
        const val PRE_SHARED_KEY = 36
        const val PUBLIC_KEY = 38
    }
}

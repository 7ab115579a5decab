/*
 * Holds every attribute of an Interface as plain editable text for data binding. The secondary
 * constructor copies each attribute by its config key, and resolve maps the fields back to those
 * same keys to build a new Interface, so the two lists must stay in step. The private key sits
 * behind a read-only property and changes only through setPrivateKey, which raises change events;
 * the other fields are plain vars with no notification of their own. The two application lists are
 * observable lists that the constructor fills with addAll and resolve joins into comma-separated
 * text.
 */
package org.amnezia.awg.viewmodel

import androidx.databinding.BaseObservable
import androidx.databinding.ObservableArrayList
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Interface

/**
 * The editable text of a config's [Interface] section. The binding notifies each field's property
 * id after writing it; setPrivateKey notifies privateKey (37) and publicKey (38) itself.
 */
class InterfaceProxy() : BaseObservable() {
    var addresses: String = ""
    var dnsServers: String = ""
    var listenPort: String = ""
    var mtu: String = ""
    var junkPacketCount: String = ""
    var junkPacketMinSize: String = ""
    var junkPacketMaxSize: String = ""
    var initPacketJunkSize: String = ""
    var responsePacketJunkSize: String = ""
    var cookieReplyPacketJunkSize: String = ""
    var transportPacketJunkSize: String = ""
    var initPacketMagicHeader: String = ""
    var responsePacketMagicHeader: String = ""
    var underloadPacketMagicHeader: String = ""
    var transportPacketMagicHeader: String = ""
    var specialJunkI1: String = ""
    var specialJunkI2: String = ""
    var specialJunkI3: String = ""
    var specialJunkI4: String = ""
    var specialJunkI5: String = ""
    var headerProtectionKey: String = ""
    var contentPaddingAddition: String = ""
    var rekeyAfterTime: String = ""
    var rekeyTimeout: String = ""
    var rejectAfterTime: String = ""
    var keepaliveTimeout: String = ""
    var maxHandshakeAttempts: String = ""
    /**
     * Package names. resolve joins each list with ", " into one attribute value, so an empty list
     * gives an empty string.
     */
    val excludedApplications = ObservableArrayList<String>()
    val includedApplications = ObservableArrayList<String>()
    /**
     * Backing text for privateKey; it is private so that every write goes through setPrivateKey
     * and raises its notifications.
     */
    private var privateKeyText: String = ""

    val privateKey: String
        get() = privateKeyText

    /**
     * Copies by config key, for example Jc into junkPacketCount and H1 into initPacketMagicHeader;
     * what get returns for an absent key is up to Interface.
     */
    constructor(other: Interface) : this() {
        addresses = other.get("Address")
        dnsServers = other.get("DNS")
        listenPort = other.get("ListenPort")
        mtu = other.get("MTU")
        privateKeyText = other.get("PrivateKey")
        junkPacketCount = other.get("Jc")
        junkPacketMinSize = other.get("Jmin")
        junkPacketMaxSize = other.get("Jmax")
        initPacketJunkSize = other.get("S1")
        responsePacketJunkSize = other.get("S2")
        cookieReplyPacketJunkSize = other.get("S3")
        transportPacketJunkSize = other.get("S4")
        initPacketMagicHeader = other.get("H1")
        responsePacketMagicHeader = other.get("H2")
        underloadPacketMagicHeader = other.get("H3")
        transportPacketMagicHeader = other.get("H4")
        specialJunkI1 = other.get("I1")
        specialJunkI2 = other.get("I2")
        specialJunkI3 = other.get("I3")
        specialJunkI4 = other.get("I4")
        specialJunkI5 = other.get("I5")
        headerProtectionKey = other.get("HeaderProtectionKey")
        contentPaddingAddition = other.get("ContentPaddingAddition")
        rekeyAfterTime = other.get("RekeyAfterTime")
        rekeyTimeout = other.get("RekeyTimeout")
        rejectAfterTime = other.get("RejectAfterTime")
        keepaliveTimeout = other.get("KeepaliveTimeout")
        maxHandshakeAttempts = other.get("MaxHandshakeAttempts")
        // addAll appends, and the lists are still empty here because this() has only just created
        // them.
        excludedApplications.addAll(other.excludedApplications)
        includedApplications.addAll(other.includedApplications)
    }

    /**
     * No check is made here; the text reaches Interface only through resolve, so a malformed key
     * shows up only at that point.
     */
    fun setPrivateKey(privateKey: String) {
        privateKeyText = privateKey
        notifyPropertyChanged(37)
        notifyPropertyChanged(38)
    }

    @Throws(BadConfigException::class)
    fun resolve(): Interface {
        // linkedMapOf keeps insertion order, so the attributes reach Interface in this fixed
        // sequence. Each value is trimmed first, so " 1420 " becomes "1420". A field with no key
        // here is left out of the resolved Interface, and its edits would not be saved.
        val attributes = linkedMapOf(
            "Address" to addresses,
            "DNS" to dnsServers,
            "ListenPort" to listenPort,
            "MTU" to mtu,
            "PrivateKey" to privateKeyText,
            "Jc" to junkPacketCount,
            "Jmin" to junkPacketMinSize,
            "Jmax" to junkPacketMaxSize,
            "S1" to initPacketJunkSize,
            "S2" to responsePacketJunkSize,
            "S3" to cookieReplyPacketJunkSize,
            "S4" to transportPacketJunkSize,
            "H1" to initPacketMagicHeader,
            "H2" to responsePacketMagicHeader,
            "H3" to underloadPacketMagicHeader,
            "H4" to transportPacketMagicHeader,
            "I1" to specialJunkI1,
            "I2" to specialJunkI2,
            "I3" to specialJunkI3,
            "I4" to specialJunkI4,
            "I5" to specialJunkI5,
            "HeaderProtectionKey" to headerProtectionKey,
            "ContentPaddingAddition" to contentPaddingAddition,
            "RekeyAfterTime" to rekeyAfterTime,
            "RekeyTimeout" to rekeyTimeout,
            "RejectAfterTime" to rejectAfterTime,
            "KeepaliveTimeout" to keepaliveTimeout,
            "MaxHandshakeAttempts" to maxHandshakeAttempts,
            "ExcludedApplications" to excludedApplications.joinToString(", "),
            "IncludedApplications" to includedApplications.joinToString(", ")
        )
        // Empty values are dropped by Interface itself.
        return Interface(attributes.mapValues { it.value.trim() })
    }
}

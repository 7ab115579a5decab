/*
 * Carries text typed into the tunnel editor's fields back into the bound model.
 * TunnelEditorFragmentBindingImpl creates one instance per editable field with a distinct classId,
 * and setTextWatcher hooks it to that field so onChange runs on each text change. onChange reads
 * the field's text, stores it on the current interface proxy or in the name variable, and notifies
 * the property id that onFieldChange turns into that same field's dirty bit.
 */
package org.amnezia.awg.databinding

import androidx.databinding.InverseBindingListener
import org.amnezia.awg.databinding.BindingAdapters.getTextString

/**
 * impl supplies the views and mConfig. classId chooses the field and must match the number passed
 * where impl creates the listener, from 0 for addresses to 28 for the junk packet count.
 */
class TunnelEditorFragmentBindingImplListener(
    private val impl: TunnelEditorFragmentBindingImpl,
    private val classId: Int
) : InverseBindingListener {
    /**
     * Reads mConfig and interface_ afresh on every call, so text lands on whatever config is bound
     * at that moment.
     */
    override fun onChange() {
        when (classId) {
            0 -> {
                // Inverse of config.interface.addresses
                val textString = getTextString(impl.addressesLabelText)
                // With no config or interface bound, the typed text is dropped and nothing is
                // notified.
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.addresses = textString
                    // The notified id must be the one onFieldChange maps for this property. Here 2
                    // gives 0x200, whose mask 0x1000000212 re-reads addresses and rewrites
                    // addressesLabelText.
                    interfaceProxy.notifyPropertyChanged(2)
                }
            }
            1 -> {
                // Inverse of config.interface.junkPacketMaxSize
                val textString = getTextString(impl.junkPacketMaxSizeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.junkPacketMaxSize = textString
                    // 26 maps to 0x8000 in onFieldChange, matching the junkPacketMaxSize mask
                    // 0x1000008012.
                    interfaceProxy.notifyPropertyChanged(26)
                }
            }
            2 -> {
                // Inverse of config.interface.junkPacketMinSize
                val textString = getTextString(impl.junkPacketMinSizeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.junkPacketMinSize = textString
                    interfaceProxy.notifyPropertyChanged(27)
                }
            }
            3 -> {
                // Inverse of config.interface.keepaliveTimeout
                val textString = getTextString(impl.keepaliveTimeoutText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.keepaliveTimeout = textString
                    interfaceProxy.notifyPropertyChanged(28)
                }
            }
            4 -> {
                // Inverse of config.interface.listenPort
                val textString = getTextString(impl.listenPortText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.listenPort = textString
                    interfaceProxy.notifyPropertyChanged(31)
                }
            }
            5 -> {
                // Inverse of config.interface.maxHandshakeAttempts
                val textString = getTextString(impl.maxHandshakeAttemptsText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.maxHandshakeAttempts = textString
                    interfaceProxy.notifyPropertyChanged(32)
                }
            }
            6 -> {
                // Inverse of config.interface.mtu
                val textString = getTextString(impl.mtuText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.mtu = textString
                    // Example: typing into mtuText stores the text in mtu and notifies 33.
                    // onFieldChange sets 0x1000, and the next executeBindings re-reads mtu and
                    // writes it back into mtuText through setText.
                    interfaceProxy.notifyPropertyChanged(33)
                }
            }
            7 -> {
                // Inverse of config.interface.privateKey
                val textString = getTextString(impl.privateKeyText)
                val interfaceProxy = impl.mConfig?.interface_
                // Unlike the other fields, the private key goes through setPrivateKey with no
                // notify here. Any notification of 37 or 38, which refresh privateKeyText and
                // publicKeyText, must come from that setter.
                interfaceProxy?.setPrivateKey(textString)
            }
            8 -> {
                // Inverse of config.interface.rejectAfterTime
                val textString = getTextString(impl.rejectAfterTimeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.rejectAfterTime = textString
                    interfaceProxy.notifyPropertyChanged(39)
                }
            }
            9 -> {
                // Inverse of config.interface.rekeyAfterTime
                val textString = getTextString(impl.rekeyAfterTimeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.rekeyAfterTime = textString
                    interfaceProxy.notifyPropertyChanged(40)
                }
            }
            10 -> {
                // Inverse of config.interface.rekeyTimeout
                val textString = getTextString(impl.rekeyTimeoutText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.rekeyTimeout = textString
                    interfaceProxy.notifyPropertyChanged(41)
                }
            }
            11 -> {
                // Inverse of config.interface.responsePacketJunkSize
                val textString = getTextString(impl.responsePacketJunkSizeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.responsePacketJunkSize = textString
                    interfaceProxy.notifyPropertyChanged(42)
                }
            }
            12 -> {
                // Inverse of config.interface.responsePacketMagicHeader
                val textString = getTextString(impl.responsePacketMagicHeaderText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.responsePacketMagicHeader = textString
                    interfaceProxy.notifyPropertyChanged(43)
                }
            }
            13 -> {
                // Inverse of config.interface.specialJunkI1
                val textString = getTextString(impl.specialJunkI1Text)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.specialJunkI1 = textString
                    interfaceProxy.notifyPropertyChanged(46)
                }
            }
            14 -> {
                // Inverse of config.interface.specialJunkI2
                val textString = getTextString(impl.specialJunkI2Text)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.specialJunkI2 = textString
                    interfaceProxy.notifyPropertyChanged(47)
                }
            }
            15 -> {
                // Inverse of config.interface.specialJunkI3
                val textString = getTextString(impl.specialJunkI3Text)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.specialJunkI3 = textString
                    interfaceProxy.notifyPropertyChanged(48)
                }
            }
            16 -> {
                // Inverse of config.interface.specialJunkI4
                val textString = getTextString(impl.specialJunkI4Text)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.specialJunkI4 = textString
                    interfaceProxy.notifyPropertyChanged(49)
                }
            }
            17 -> {
                // Inverse of config.interface.specialJunkI5
                val textString = getTextString(impl.specialJunkI5Text)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.specialJunkI5 = textString
                    interfaceProxy.notifyPropertyChanged(50)
                }
            }
            18 -> {
                // Inverse of config.interface.transportPacketJunkSize
                val textString = getTextString(impl.transportPacketJunkSizeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.transportPacketJunkSize = textString
                    // 53 maps to 0x80000, the transportPacketJunkSize bit.
                    interfaceProxy.notifyPropertyChanged(53)
                }
            }
            19 -> {
                // Inverse of config.interface.transportPacketMagicHeader
                val textString = getTextString(impl.transportPacketMagicHeaderText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.transportPacketMagicHeader = textString
                    interfaceProxy.notifyPropertyChanged(54)
                }
            }
            20 -> {
                // Inverse of config.interface.underloadPacketMagicHeader
                val textString = getTextString(impl.underloadPacketMagicHeaderText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.underloadPacketMagicHeader = textString
                    // 58 maps to 0x400000, the underloadPacketMagicHeader bit.
                    interfaceProxy.notifyPropertyChanged(58)
                }
            }
            21 -> {
                // Inverse of config.interface.contentPaddingAddition
                val textString = getTextString(impl.contentPaddingAdditionText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.contentPaddingAddition = textString
                    // 8 maps to 0x40000000, the contentPaddingAddition bit. The property ids
                    // follow no order tied to classId, so each pair must be checked against
                    // onFieldChange when one changes.
                    interfaceProxy.notifyPropertyChanged(8)
                }
            }
            22 -> {
                // Inverse of config.interface.cookieReplyPacketJunkSize
                val textString = getTextString(impl.cookieReplyPacketJunkSizeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.cookieReplyPacketJunkSize = textString
                    interfaceProxy.notifyPropertyChanged(9)
                }
            }
            23 -> {
                // Inverse of config.interface.dnsServers
                val textString = getTextString(impl.dnsServersText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.dnsServers = textString
                    interfaceProxy.notifyPropertyChanged(10)
                }
            }
            24 -> {
                // Inverse of config.interface.headerProtectionKey
                val textString = getTextString(impl.headerProtectionKeyText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.headerProtectionKey = textString
                    interfaceProxy.notifyPropertyChanged(18)
                }
            }
            25 -> {
                // Inverse of config.interface.initPacketJunkSize
                val textString = getTextString(impl.initPacketJunkSizeText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.initPacketJunkSize = textString
                    interfaceProxy.notifyPropertyChanged(20)
                }
            }
            26 -> {
                // Inverse of config.interface.initPacketMagicHeader
                val textString = getTextString(impl.initPacketMagicHeaderText)
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.initPacketMagicHeader = textString
                    interfaceProxy.notifyPropertyChanged(21)
                }
            }
            27 -> {
                // Inverse of name
                val textString = getTextString(impl.interfaceNameText)
                // The name is not on the interface. It goes through impl.setName, which sets 0x40,
                // notifies 34 and requests the rebind that rewrites interfaceNameText.
                impl.setName(textString)
            }
            else -> {
                // Inverse of config.interface.junkPacketCount
                val textString = getTextString(impl.junkPacketCountText)
                // This branch serves classId 28 and any classId without a branch of its own, so an
                // unmatched id writes into junkPacketCount. Property 25 maps to 0x2000, the
                // junkPacketCount bit.
                val interfaceProxy = impl.mConfig?.interface_
                if (interfaceProxy != null) {
                    interfaceProxy.junkPacketCount = textString
                    interfaceProxy.notifyPropertyChanged(25)
                }
            }
        }
    }
}

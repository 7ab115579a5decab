/*
 * Keeps the tunnel editor's views and a ConfigProxy, a TunnelEditorFragment and a name string in
 * step, in both directions. Setters and onFieldChange only OR bits into mDirtyFlags and ask for a
 * rebind. executeBindings later takes and clears those bits, reads only the interface values whose
 * bits are set, and writes them into the text fields. Typed text flows back through one
 * TunnelEditorFragmentBindingImplListener per field, which stores it on the interface proxy and
 * notifies it, landing in onFieldChange again. Peer rows follow config.peers through an
 * ItemChangeListener kept as a tag on peersLayout.
 */
package org.amnezia.awg.databinding

import android.util.SparseIntArray
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.databinding.ViewDataBinding
import org.amnezia.awg.databinding.BindingAdapters.setText
import org.amnezia.awg.databinding.BindingAdapters.setTextWatcher
import com.cevikvpn.app.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.amnezia.awg.databinding.BindingAdapters.setFilter
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyFormatException
import org.amnezia.awg.crypto.KeyPair
import org.amnezia.awg.fragment.TunnelEditorFragment
import org.amnezia.awg.generated.callback.OnClickListener
import org.amnezia.awg.viewmodel.ConfigProxy
import org.amnezia.awg.viewmodel.InterfaceProxy
import org.amnezia.awg.viewmodel.PeerProxy
import org.amnezia.awg.widget.KeyInputFilter

/**
 * Receives the views that mapBindings collected and passes them to the superclass by slot. Slots
 * 0–33 are the views tagged for binding and slots 34–64 come from sViewsWithIds; of those, only
 * slot 36, the private key's TextInputLayout, is passed on. The superclass parameter order is
 * fixed, so changing a slot index here points a field at a different view, and a wrong cast fails
 * at construction.
 */
class TunnelEditorFragmentBindingImpl private constructor(
    view: View,
    objects: Array<Any?>
) : TunnelEditorFragmentBinding(view, objects[33] as MaterialButton, objects[4] as TextInputEditText, objects[25] as TextInputEditText, objects[13] as TextInputEditText, objects[6] as TextInputEditText, objects[24] as TextInputEditText, objects[11] as TextInputEditText, objects[15] as TextInputEditText, objects[1] as TextInputEditText, objects[8] as TextInputEditText, objects[10] as TextInputEditText, objects[9] as TextInputEditText, objects[29] as TextInputEditText, objects[5] as TextInputEditText, objects[0] as CoordinatorLayout, objects[30] as TextInputEditText, objects[7] as TextInputEditText, objects[32] as LinearLayout, objects[2] as TextInputEditText, objects[36] as TextInputLayout, objects[3] as TextInputEditText, objects[28] as TextInputEditText, objects[26] as TextInputEditText, objects[27] as TextInputEditText, objects[12] as TextInputEditText, objects[16] as TextInputEditText, objects[31] as MaterialButton, objects[19] as TextInputEditText, objects[20] as TextInputEditText, objects[21] as TextInputEditText, objects[22] as TextInputEditText, objects[23] as TextInputEditText, objects[14] as TextInputEditText, objects[18] as TextInputEditText, objects[17] as TextInputEditText), OnClickListener.Listener {
    /**
     * These listener objects are created on first use in executeBindings and then reused on later
     * passes. Each time the three fragment listeners are used, their value is reassigned to the
     * current fragment.
     */
    var mClipboardUtilsCopyTextViewAndroidViewViewOnClickListener: TunnelDetailPeerBindingImpl.OnClickListenerImpl? = null
    var mFragmentOnKeyClickAndroidViewViewOnClickListener: TunnelEditorPeerBindingImpl.OnClickListenerImpl? = null
    var mFragmentOnKeyFocusChangeAndroidViewViewOnFocusChangeListener: TunnelEditorPeerBindingImpl.OnFocusChangeListenerImpl? = null
    var mFragmentOnRequestSetExcludedIncludedApplicationsAndroidViewViewOnClickListener: TunnelEditorPeerBindingImpl.OnClickListenerImpl? = null
    /**
     * These hold the peer list and row layout id from the last peer sync. executeBindings compares
     * against them to decide whether the ItemChangeListener needs a new list. The start value 0 is
     * not a resource id, so the first pass always syncs.
     */
    var mOldAndroidLayoutTunnelEditorPeer: Int = 0
    var mOldConfigPeers: ObservableList<*>? = null
    /**
     * There is one inverse listener per editable text field. The second argument is the branch
     * TunnelEditorFragmentBindingImplListener.onChange takes, so each number must stay paired with
     * the field named here. setTextWatcher attaches them once in executeBindings.
     */
    val addressesLabelTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 0)
    val contentPaddingAdditionTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 21)
    val cookieReplyPacketJunkSizeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 22)
    val dnsServersTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 23)
    val headerProtectionKeyTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 24)
    val initPacketJunkSizeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 25)
    val initPacketMagicHeaderTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 26)
    val interfaceNameTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 27)
    val junkPacketCountTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 28)
    val junkPacketMaxSizeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 1)
    val junkPacketMinSizeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 2)
    val keepaliveTimeoutTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 3)
    val listenPortTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 4)
    val maxHandshakeAttemptsTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 5)
    val mtuTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 6)
    val privateKeyTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 7)
    val rejectAfterTimeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 8)
    val rekeyAfterTimeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 9)
    val rekeyTimeoutTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 10)
    val responsePacketJunkSizeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 11)
    val responsePacketMagicHeaderTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 12)
    val specialJunkI1TextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 13)
    val specialJunkI2TextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 14)
    val specialJunkI3TextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 15)
    val specialJunkI4TextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 16)
    val specialJunkI5TextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 17)
    val transportPacketJunkSizeTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 18)
    val transportPacketMagicHeaderTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 19)
    val underloadPacketMagicHeaderTextandroidTextAttrChanged = TunnelEditorFragmentBindingImplListener(this, 20)
    /**
     * Holds one bit per pending change: 0x10 config, 0x20 fragment, 0x40 name, and 0x1–0x8 the
     * observed application lists, interface and peers. 0x80–0x800000000 are single interface
     * properties, 0x1000000000 is a full rebind, and higher bits are scratch bits executeBindings
     * adds for the application label. The -1 start value is replaced in init before any rebind,
     * and every access takes the lock on this.
     */
    var mDirtyFlags: Long = -1L
    /**
     * Click listener for addPeerButton. It is built with this as its Listener, which supplies
     * _internalCallbackOnClick.
     */
    val mCallback2: OnClickListener

    /**
     * mapBindings walks the inflated view tree into a 65-slot array, filling slots 0–33 from the
     * views' binding tags and the remaining slots from sViewsWithIds.
     */
    constructor(view: View) : this(view, ViewDataBinding.mapBindings(view, 65, sViewsWithIds))

    init {
        // mapBindings locates views by their binding tags. Clearing each tag afterwards frees the
        // views' own tag, and setRootTag then marks the root so this binding can be looked up from
        // it.
        this.addPeerButton.setTag(null)
        this.addressesLabelText.setTag(null)
        this.contentPaddingAdditionText.setTag(null)
        this.cookieReplyPacketJunkSizeText.setTag(null)
        this.dnsServersText.setTag(null)
        this.headerProtectionKeyText.setTag(null)
        this.initPacketJunkSizeText.setTag(null)
        this.initPacketMagicHeaderText.setTag(null)
        this.interfaceNameText.setTag(null)
        this.junkPacketCountText.setTag(null)
        this.junkPacketMaxSizeText.setTag(null)
        this.junkPacketMinSizeText.setTag(null)
        this.keepaliveTimeoutText.setTag(null)
        this.listenPortText.setTag(null)
        this.mainContainer.setTag(null)
        this.maxHandshakeAttemptsText.setTag(null)
        this.mtuText.setTag(null)
        this.peersLayout.setTag(null)
        this.privateKeyText.setTag(null)
        this.publicKeyText.setTag(null)
        this.rejectAfterTimeText.setTag(null)
        this.rekeyAfterTimeText.setTag(null)
        this.rekeyTimeoutText.setTag(null)
        this.responsePacketJunkSizeText.setTag(null)
        this.responsePacketMagicHeaderText.setTag(null)
        this.setExcludedApplications.setTag(null)
        this.specialJunkI1Text.setTag(null)
        this.specialJunkI2Text.setTag(null)
        this.specialJunkI3Text.setTag(null)
        this.specialJunkI4Text.setTag(null)
        this.specialJunkI5Text.setTag(null)
        this.transportPacketJunkSizeText.setTag(null)
        this.transportPacketMagicHeaderText.setTag(null)
        this.underloadPacketMagicHeaderText.setTag(null)
        setRootTag(view)
        // listeners
        mCallback2 = OnClickListener(this)
        // Only the full-rebind bit is set, and every field and peer mask in executeBindings
        // includes it. The first pass therefore reads every value and also runs the one-time block
        // that attaches watchers, filters and click listeners.
        synchronized(this) {
            mDirtyFlags = 0x1000000000L
        }
        // Schedules executeBindings rather than running it now, so setters called right after
        // construction fold into the same pass.
        requestRebind()
    }

    /**
     * Runs when addPeerButton is clicked, through mCallback2. With no config set, the click does
     * nothing.
     */
    override fun _internalCallbackOnClick() {
        // Add a new, empty peer to the edited config
        val config = mConfig
        if (config != null) {
            val proxy = PeerProxy()
            // The proxy is first appended to config.peers, the same list executeBindings hands to
            // the ItemChangeListener on peersLayout, and is bound to config afterwards.
            config.peers.add(proxy)
            proxy.bind(config)
        }
    }

    /**
     * The name is shown only in interfaceNameText. Bit 0x40 is excluded from the read masks and
     * tested only by 0x1000000040, so a name change rewrites that one field and skips all
     * interface reads. Id 34 is the one setVariable maps to name.
     */
    override fun setName(name: String?) {
        this.mName = name
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x40L
        }
        notifyPropertyChanged(34)
        requestRebind()
    }

    /**
     * Bit 0x10 is in every interface-value mask, the included-list mask and the peers mask
     * 0x1000000034. Swapping the config therefore re-reads the interface, re-registers its
     * observers and re-reads the peer list.
     */
    override fun setConfig(config: ConfigProxy?) {
        this.mConfig = config
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x10L
        }
        notifyPropertyChanged(6)
        requestRebind()
    }

    /**
     * Bit 0x20 selects the block that points the three cached listeners at the new fragment and
     * re-attaches them. It is also in the peers mask, so config.peers is re-read, but the rows are
     * left alone when the list object is unchanged.
     */
    override fun setFragment(fragment: TunnelEditorFragment?) {
        this.mFragment = fragment
        synchronized(this) {
            mDirtyFlags = mDirtyFlags or 0x20L
        }
        notifyPropertyChanged(17)
        requestRebind()
    }

    /**
     * Sets a variable by id: 6 is config, 17 fragment and 34 name, matching the ids the setters
     * notify. Any other id returns false and changes nothing.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (6 == variableId) {
            setConfig(value as ConfigProxy?)
            return true
        }
        if (17 == variableId) {
            setFragment(value as TunnelEditorFragment?)
            return true
        }
        if (34 == variableId) {
            setName(value as String?)
            return true
        }
        return false
    }

    /**
     * Returns true while any bit is set, including bits onFieldChange added after the last
     * executeBindings cleared the field.
     */
    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            if (mDirtyFlags == 0L) {
                return false
            }
        }
        return true
    }

    /**
     * Called when an object registered through updateRegistration reports a change. localFieldId
     * is the registration slot (0 excluded applications, 1 interface, 2 peers, 3 included
     * applications, as registered in executeBindings), and fieldId is the property id. The method
     * only records a dirty bit. Returning true tells the library a rebind is needed; false means
     * the change is ignored.
     */
    override fun onFieldChange(localFieldId: Int, fieldId: Int, sender: Any?): Boolean {
        when (localFieldId) {
            // config.interface.excludedApplications
            0 -> if (fieldId == 0) {
                // For the lists, only fieldId 0, the id reported for a whole-object or list
                // change, is acted on. Any other fieldId falls through to return false.
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x1L
                }
                return true
            }
            // config.interface
            1 -> {
                // Maps each interface property id to the bit that guards reading it and writing
                // its field. 0, the whole interface, maps to 0x2, which every interface-value mask
                // contains. Example: property 33 gives 0x1000; the mask 0x1000001012 tests that
                // bit, so only mtu is re-read and mtuText rewritten.
                val flag = when (fieldId) {
                    0 -> 0x2L
                    // 37 and 38 get separate bits. 0x80 rewrites privateKeyText, while 0x100
                    // re-derives publicKeyText from the private key, so notifying only one of them
                    // refreshes only one field.
                    37 -> 0x80L
                    38 -> 0x100L
                    2 -> 0x200L
                    31 -> 0x400L
                    10 -> 0x800L
                    33 -> 0x1000L
                    25 -> 0x2000L
                    27 -> 0x4000L
                    26 -> 0x8000L
                    20 -> 0x10000L
                    42 -> 0x20000L
                    9 -> 0x40000L
                    53 -> 0x80000L
                    21 -> 0x100000L
                    43 -> 0x200000L
                    58 -> 0x400000L
                    54 -> 0x800000L
                    46 -> 0x1000000L
                    47 -> 0x2000000L
                    48 -> 0x4000000L
                    49 -> 0x8000000L
                    50 -> 0x10000000L
                    18 -> 0x20000000L
                    8 -> 0x40000000L
                    40 -> 0x80000000L
                    41 -> 0x100000000L
                    39 -> 0x200000000L
                    28 -> 0x400000000L
                    32 -> 0x800000000L
                    // Properties 19 and 12 set 0x8 and 0x1, the bits the included and excluded
                    // list registrations also set. Either change therefore reruns the application
                    // count and the button label.
                    19 -> 0x8L
                    12 -> 0x1L
                    else -> 0L
                }
                // Unlisted property ids give 0 and fall through to return false, so they never
                // trigger a rebind.
                if (flag != 0L) {
                    synchronized(this) {
                        mDirtyFlags = mDirtyFlags or flag
                    }
                    return true
                }
            }
            // config.peers
            2 -> if (fieldId == 0) {
                // Any change to the peers list sets 0x4. executeBindings then re-reads
                // config.peers, but the rows get a new list only when the list object itself
                // differs.
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x4L
                }
                return true
            }
            // config.interface.includedApplications
            3 -> if (fieldId == 0) {
                // 0x8 is in the included-list mask, so edits to the included list recount it. That
                // can switch the button label between the included and excluded wording.
                synchronized(this) {
                    mDirtyFlags = mDirtyFlags or 0x8L
                }
                return true
            }
        }
        return false
    }

    /**
     * Applies pending changes in three phases. It reads the values whose bits are set and
     * registers observers on them, then picks the application label and listeners, then writes
     * each view under the same mask used to read its value. A value left null because its bit was
     * clear is never written, since its setText uses that identical mask.
     */
    override fun executeBindings() {
        // Takes and clears the bits under the lock, so a change that arrives while this runs sets
        // a fresh bit for another pass instead of being lost.
        var dirtyFlags: Long = synchronized(this) {
            val flags = mDirtyFlags
            mDirtyFlags = 0L
            flags
        }
        // localize variables for thread safety
        val config = mConfig
        // These are copies of the bound variables for this pass; a setter running concurrently
        // only affects the next pass.
        val fragment = mFragment
        val name = mName
        var interfaceProxy: InterfaceProxy? = null
        var addresses: String? = null
        var contentPaddingAddition: String? = null
        var cookieReplyPacketJunkSize: String? = null
        var dnsServers: String? = null
        var headerProtectionKey: String? = null
        var initPacketJunkSize: String? = null
        var initPacketMagicHeader: String? = null
        var junkPacketCount: String? = null
        var junkPacketMaxSize: String? = null
        var junkPacketMinSize: String? = null
        var keepaliveTimeout: String? = null
        var listenPort: String? = null
        var maxHandshakeAttempts: String? = null
        var mtu: String? = null
        var privateKey: String? = null
        var publicKey: String? = null
        var rejectAfterTime: String? = null
        var rekeyAfterTime: String? = null
        var rekeyTimeout: String? = null
        var responsePacketJunkSize: String? = null
        var responsePacketMagicHeader: String? = null
        var specialJunkI1: String? = null
        var specialJunkI2: String? = null
        var specialJunkI3: String? = null
        var specialJunkI4: String? = null
        var specialJunkI5: String? = null
        var transportPacketJunkSize: String? = null
        var transportPacketMagicHeader: String? = null
        var underloadPacketMagicHeader: String? = null
        // Results of the application-count choice. They stay 0 and false when their bits are
        // clear, which the label logic below relies on.
        var includedCount = 0
        var hasIncludedApplications = false
        var peers: ObservableArrayList<PeerProxy>? = null
        // 0x1fffffffbf is every bit up to the full-rebind bit except 0x40, so a name-only change
        // skips all reads here.
        if ((dirtyFlags and 0x1fffffffbfL) != 0L) {
            // 0x1fffffff9b also drops 0x4 and 0x20, so a change to only the peers or the fragment
            // does not touch the interface.
            if ((dirtyFlags and 0x1fffffff9bL) != 0L) {
                interfaceProxy = config?.interface_
                // Moves registration slot 1 to the current interface object, or clears it when
                // that is null. Its property changes then arrive in onFieldChange as localFieldId
                // 1.
                updateRegistration(1, interfaceProxy)
                // Each value mask is the full-rebind bit, 0x10 and 0x2, plus the property's own
                // bit. With a null interface, the value stays null and its field is written with
                // null.
                if ((dirtyFlags and 0x1000008012L) != 0L && interfaceProxy != null) {
                    junkPacketMaxSize = interfaceProxy.junkPacketMaxSize
                }
                if ((dirtyFlags and 0x1000400012L) != 0L && interfaceProxy != null) {
                    underloadPacketMagicHeader = interfaceProxy.underloadPacketMagicHeader
                }
                if ((dirtyFlags and 0x1400000012L) != 0L && interfaceProxy != null) {
                    keepaliveTimeout = interfaceProxy.keepaliveTimeout
                }
                if ((dirtyFlags and 0x1008000012L) != 0L && interfaceProxy != null) {
                    specialJunkI4 = interfaceProxy.specialJunkI4
                }
                if ((dirtyFlags and 0x1000000092L) != 0L && interfaceProxy != null) {
                    privateKey = interfaceProxy.privateKey
                }
                if ((dirtyFlags and 0x1100000012L) != 0L && interfaceProxy != null) {
                    rekeyTimeout = interfaceProxy.rekeyTimeout
                }
                if ((dirtyFlags and 0x1001000012L) != 0L && interfaceProxy != null) {
                    specialJunkI1 = interfaceProxy.specialJunkI1
                }
                if ((dirtyFlags and 0x1010000012L) != 0L && interfaceProxy != null) {
                    specialJunkI5 = interfaceProxy.specialJunkI5
                }
                // The included list is read when 0x1, 0x2, 0x8, 0x10 or a full rebind is pending,
                // and slot 3 is re-registered on it.
                val includedMask = dirtyFlags and 0x100000001bL
                if (includedMask != 0L) {
                    val includedApplications = interfaceProxy?.includedApplications
                    updateRegistration(3, includedApplications)
                    includedCount = includedApplications?.size ?: 0
                    hasIncludedApplications = includedCount > 0
                    // Adds one of two scratch bits for later in this pass: 0x4000000000 when the
                    // list has entries, 0x2000000000 when it is empty. Example: 2 included apps
                    // gives 0x4000000000, so the excluded list is not read and the label uses the
                    // included plural with 2.
                    dirtyFlags = if (hasIncludedApplications) {
                        dirtyFlags or 0x4000000000L
                    } else {
                        dirtyFlags or 0x2000000000L
                    }
                }
                if ((dirtyFlags and 0x1000000812L) != 0L && interfaceProxy != null) {
                    dnsServers = interfaceProxy.dnsServers
                }
                if ((dirtyFlags and 0x1000040012L) != 0L && interfaceProxy != null) {
                    cookieReplyPacketJunkSize = interfaceProxy.cookieReplyPacketJunkSize
                }
                if ((dirtyFlags and 0x1000100012L) != 0L && interfaceProxy != null) {
                    initPacketMagicHeader = interfaceProxy.initPacketMagicHeader
                }
                if ((dirtyFlags and 0x1000080012L) != 0L && interfaceProxy != null) {
                    transportPacketJunkSize = interfaceProxy.transportPacketJunkSize
                }
                if ((dirtyFlags and 0x1000800012L) != 0L && interfaceProxy != null) {
                    transportPacketMagicHeader = interfaceProxy.transportPacketMagicHeader
                }
                if ((dirtyFlags and 0x1000001012L) != 0L && interfaceProxy != null) {
                    mtu = interfaceProxy.mtu
                }
                if ((dirtyFlags and 0x1800000012L) != 0L && interfaceProxy != null) {
                    maxHandshakeAttempts = interfaceProxy.maxHandshakeAttempts
                }
                if ((dirtyFlags and 0x1002000012L) != 0L && interfaceProxy != null) {
                    specialJunkI2 = interfaceProxy.specialJunkI2
                }
                if ((dirtyFlags and 0x1000020012L) != 0L && interfaceProxy != null) {
                    responsePacketJunkSize = interfaceProxy.responsePacketJunkSize
                }
                if ((dirtyFlags and 0x1040000012L) != 0L && interfaceProxy != null) {
                    contentPaddingAddition = interfaceProxy.contentPaddingAddition
                }
                if ((dirtyFlags and 0x1000200012L) != 0L && interfaceProxy != null) {
                    responsePacketMagicHeader = interfaceProxy.responsePacketMagicHeader
                }
                if ((dirtyFlags and 0x1020000012L) != 0L && interfaceProxy != null) {
                    headerProtectionKey = interfaceProxy.headerProtectionKey
                }
                if ((dirtyFlags and 0x1000002012L) != 0L && interfaceProxy != null) {
                    junkPacketCount = interfaceProxy.junkPacketCount
                }
                // Recomputes the public key from the current private key whenever 0x100 or the
                // shared bits are set. A private key that Key.fromBase64 rejects gives an empty
                // string instead of an exception, so publicKeyText is blanked.
                if ((dirtyFlags and 0x1000000112L) != 0L && interfaceProxy != null) {
                    // Derive the public key; an invalid private key shows an empty public key
                    publicKey = try {
                        KeyPair(Key.fromBase64(interfaceProxy.privateKey)).publicKey.toBase64()
                    } catch (e: KeyFormatException) {
                        ""
                    }
                }
                if ((dirtyFlags and 0x1000004012L) != 0L && interfaceProxy != null) {
                    junkPacketMinSize = interfaceProxy.junkPacketMinSize
                }
                if ((dirtyFlags and 0x1004000012L) != 0L && interfaceProxy != null) {
                    specialJunkI3 = interfaceProxy.specialJunkI3
                }
                if ((dirtyFlags and 0x1000000412L) != 0L && interfaceProxy != null) {
                    listenPort = interfaceProxy.listenPort
                }
                if ((dirtyFlags and 0x1080000012L) != 0L && interfaceProxy != null) {
                    rekeyAfterTime = interfaceProxy.rekeyAfterTime
                }
                if ((dirtyFlags and 0x1000000212L) != 0L && interfaceProxy != null) {
                    addresses = interfaceProxy.addresses
                }
                if ((dirtyFlags and 0x1200000012L) != 0L && interfaceProxy != null) {
                    rejectAfterTime = interfaceProxy.rejectAfterTime
                }
                if ((dirtyFlags and 0x1000010012L) != 0L && interfaceProxy != null) {
                    initPacketJunkSize = interfaceProxy.initPacketJunkSize
                }
            }
            // Peers are read on a full rebind or when the config, fragment or peers list changed,
            // and slot 2 is registered on the list.
            if ((dirtyFlags and 0x1000000034L) != 0L) {
                peers = config?.peers
                updateRegistration(2, peers)
            }
        }
        var fragmentOnRequestSetExcludedIncludedApplications: TunnelEditorPeerBindingImpl.OnClickListenerImpl? = null
        var fragmentOnKeyFocusChange: TunnelEditorPeerBindingImpl.OnFocusChangeListenerImpl? = null
        var fragmentOnKeyClick: TunnelEditorPeerBindingImpl.OnClickListenerImpl? = null
        // The second test implies the first. The listeners are refreshed only when the fragment
        // bit or a full rebind is pending and a fragment is set; otherwise they stay null and the
        // views below receive null.
        if ((dirtyFlags and 0x1000000034L) != 0L && (dirtyFlags and 0x1000000020L) != 0L && fragment != null) {
            // Each listener object is created once and kept in its field; later passes only
            // retarget it through value.
            val requestListener = mFragmentOnRequestSetExcludedIncludedApplicationsAndroidViewViewOnClickListener
                ?: TunnelEditorPeerBindingImpl.OnClickListenerImpl(1).also {
                    mFragmentOnRequestSetExcludedIncludedApplicationsAndroidViewViewOnClickListener = it
                }
            requestListener.value = fragment
            fragmentOnRequestSetExcludedIncludedApplications = requestListener
            val focusListener = mFragmentOnKeyFocusChangeAndroidViewViewOnFocusChangeListener
                ?: TunnelEditorPeerBindingImpl.OnFocusChangeListenerImpl().also {
                    mFragmentOnKeyFocusChangeAndroidViewViewOnFocusChangeListener = it
                }
            focusListener.value = fragment
            fragmentOnKeyFocusChange = focusListener
            val keyClickListener = mFragmentOnKeyClickAndroidViewViewOnClickListener
                ?: TunnelEditorPeerBindingImpl.OnClickListenerImpl(2).also {
                    mFragmentOnKeyClickAndroidViewViewOnClickListener = it
                }
            keyClickListener.value = fragment
            fragmentOnKeyClick = keyClickListener
        }
        // Excluded applications are only read when no applications are included
        val excludedMask = dirtyFlags and 0x2000000000L
        var excludedCount = 0
        var hasExcludedApplications = false
        // Runs only when the included list was empty in this pass. It registers slot 0 on the
        // excluded list, then adds 0x10000000000 when that list has entries or 0x8000000000 when
        // it is empty.
        if (excludedMask != 0L) {
            if (config != null) {
                interfaceProxy = config.interface_
            }
            updateRegistration(1, interfaceProxy)
            val excludedApplications = interfaceProxy?.excludedApplications
            updateRegistration(0, excludedApplications)
            excludedCount = excludedApplications?.size ?: 0
            hasExcludedApplications = excludedCount > 0
            dirtyFlags = if (hasExcludedApplications) {
                dirtyFlags or 0x10000000000L
            } else {
                dirtyFlags or 0x8000000000L
            }
        }
        // Chooses the label: the included count when any app is included; otherwise the excluded
        // count, or the all-applications string when neither list has entries. Example: 0 included
        // and 3 excluded gives the excluded plural with 3, while 0 and 0 gives all_applications.
        var applicationsText: String? = if ((dirtyFlags and 0x4000000000L) != 0L) {
            setExcludedApplications.resources
                .getQuantityString(R.plurals.set_included_applications, includedCount, includedCount)
        } else {
            null
        }
        var excludedText: String? = if ((dirtyFlags and 0x10000000000L) != 0L) {
            setExcludedApplications.resources
                .getQuantityString(R.plurals.set_excluded_applications, excludedCount, excludedCount)
        } else {
            null
        }
        // When the excluded list was not consulted in this pass, excludedText is forced to null so
        // it cannot reach the label.
        if ((dirtyFlags and 0x2000000000L) != 0L) {
            if (!hasExcludedApplications) {
                excludedText = setExcludedApplications.resources.getString(R.string.all_applications)
            }
        } else {
            excludedText = null
        }
        val applicationsMask = dirtyFlags and 0x100000001bL
        // Uses the same mask as the included-list read, so the button text is recomputed exactly
        // when the counts were. Otherwise applicationsText is null and is not written.
        if (applicationsMask != 0L) {
            if (!hasIncludedApplications) {
                applicationsText = excludedText
            }
        } else {
            applicationsText = null
        }
        // In this code, 0x1000000000 is set only in init. Watchers, input filters and the add-peer
        // and public-key click listeners are therefore attached once rather than on every pass.
        if ((dirtyFlags and 0x1000000000L) != 0L) {
            addPeerButton.setOnClickListener(mCallback2)
            setTextWatcher(addressesLabelText, addressesLabelTextandroidTextAttrChanged)
            setTextWatcher(contentPaddingAdditionText, contentPaddingAdditionTextandroidTextAttrChanged)
            setTextWatcher(cookieReplyPacketJunkSizeText, cookieReplyPacketJunkSizeTextandroidTextAttrChanged)
            setTextWatcher(dnsServersText, dnsServersTextandroidTextAttrChanged)
            setTextWatcher(headerProtectionKeyText, headerProtectionKeyTextandroidTextAttrChanged)
            setTextWatcher(initPacketJunkSizeText, initPacketJunkSizeTextandroidTextAttrChanged)
            setTextWatcher(initPacketMagicHeaderText, initPacketMagicHeaderTextandroidTextAttrChanged)
            // Input filters are set next to the watchers: KeyInputFilter(1) on the name field and
            // KeyInputFilter(0) on the private key field.
            setFilter(interfaceNameText, KeyInputFilter(1))
            setTextWatcher(interfaceNameText, interfaceNameTextandroidTextAttrChanged)
            setTextWatcher(junkPacketCountText, junkPacketCountTextandroidTextAttrChanged)
            setTextWatcher(junkPacketMaxSizeText, junkPacketMaxSizeTextandroidTextAttrChanged)
            setTextWatcher(junkPacketMinSizeText, junkPacketMinSizeTextandroidTextAttrChanged)
            setTextWatcher(keepaliveTimeoutText, keepaliveTimeoutTextandroidTextAttrChanged)
            setTextWatcher(listenPortText, listenPortTextandroidTextAttrChanged)
            setTextWatcher(maxHandshakeAttemptsText, maxHandshakeAttemptsTextandroidTextAttrChanged)
            setTextWatcher(mtuText, mtuTextandroidTextAttrChanged)
            setFilter(privateKeyText, KeyInputFilter(0))
            setTextWatcher(privateKeyText, privateKeyTextandroidTextAttrChanged)
            // publicKeyText's click listener is a TunnelDetailPeerBindingImpl.OnClickListenerImpl
            // that is created once and cached in its field.
            val value = mClipboardUtilsCopyTextViewAndroidViewViewOnClickListener
                ?: TunnelDetailPeerBindingImpl.OnClickListenerImpl(2).also {
                    mClipboardUtilsCopyTextViewAndroidViewViewOnClickListener = it
                }
            publicKeyText.setOnClickListener(value)
            setTextWatcher(rejectAfterTimeText, rejectAfterTimeTextandroidTextAttrChanged)
            setTextWatcher(rekeyAfterTimeText, rekeyAfterTimeTextandroidTextAttrChanged)
            setTextWatcher(rekeyTimeoutText, rekeyTimeoutTextandroidTextAttrChanged)
            setTextWatcher(responsePacketJunkSizeText, responsePacketJunkSizeTextandroidTextAttrChanged)
            setTextWatcher(responsePacketMagicHeaderText, responsePacketMagicHeaderTextandroidTextAttrChanged)
            setTextWatcher(specialJunkI1Text, specialJunkI1TextandroidTextAttrChanged)
            setTextWatcher(specialJunkI2Text, specialJunkI2TextandroidTextAttrChanged)
            setTextWatcher(specialJunkI3Text, specialJunkI3TextandroidTextAttrChanged)
            setTextWatcher(specialJunkI4Text, specialJunkI4TextandroidTextAttrChanged)
            setTextWatcher(specialJunkI5Text, specialJunkI5TextandroidTextAttrChanged)
            setTextWatcher(transportPacketJunkSizeText, transportPacketJunkSizeTextandroidTextAttrChanged)
            setTextWatcher(transportPacketMagicHeaderText, transportPacketMagicHeaderTextandroidTextAttrChanged)
            setTextWatcher(underloadPacketMagicHeaderText, underloadPacketMagicHeaderTextandroidTextAttrChanged)
        }
        // Each write below uses the same mask as the read of its value above, so a field is
        // rewritten only when that value was re-read.
        if ((dirtyFlags and 0x1000000212L) != 0L) {
            setText(addressesLabelText, addresses)
        }
        if ((dirtyFlags and 0x1040000012L) != 0L) {
            setText(contentPaddingAdditionText, contentPaddingAddition)
        }
        if ((dirtyFlags and 0x1000040012L) != 0L) {
            setText(cookieReplyPacketJunkSizeText, cookieReplyPacketJunkSize)
        }
        if ((dirtyFlags and 0x1000000812L) != 0L) {
            setText(dnsServersText, dnsServers)
        }
        if ((dirtyFlags and 0x1020000012L) != 0L) {
            setText(headerProtectionKeyText, headerProtectionKey)
        }
        if ((dirtyFlags and 0x1000010012L) != 0L) {
            setText(initPacketJunkSizeText, initPacketJunkSize)
        }
        if ((dirtyFlags and 0x1000100012L) != 0L) {
            setText(initPacketMagicHeaderText, initPacketMagicHeader)
        }
        // interfaceNameText takes the name variable rather than an interface property, and only
        // bit 0x40 or a full rebind drives it.
        if ((dirtyFlags and 0x1000000040L) != 0L) {
            setText(interfaceNameText, name)
        }
        if ((dirtyFlags and 0x1000002012L) != 0L) {
            setText(junkPacketCountText, junkPacketCount)
        }
        if ((dirtyFlags and 0x1000008012L) != 0L) {
            setText(junkPacketMaxSizeText, junkPacketMaxSize)
        }
        if ((dirtyFlags and 0x1000004012L) != 0L) {
            setText(junkPacketMinSizeText, junkPacketMinSize)
        }
        if ((dirtyFlags and 0x1400000012L) != 0L) {
            setText(keepaliveTimeoutText, keepaliveTimeout)
        }
        if ((dirtyFlags and 0x1000000412L) != 0L) {
            setText(listenPortText, listenPort)
        }
        if ((dirtyFlags and 0x1800000012L) != 0L) {
            setText(maxHandshakeAttemptsText, maxHandshakeAttempts)
        }
        if ((dirtyFlags and 0x1000001012L) != 0L) {
            setText(mtuText, mtu)
        }
        // Syncs the peer rows whenever the config, fragment, peers list or a full rebind is
        // pending.
        val peersMask = dirtyFlags and 0x1000000034L
        if (peersMask != 0L) {
            // Keep the peer views in sync with config.peers
            val peersLayout = this.peersLayout
            val oldConfigPeers = this.mOldConfigPeers
            val oldLayout = this.mOldAndroidLayoutTunnelEditorPeer
            // Acts only when the list object differs from the last synced one or the layout id
            // differs, as on the first pass. A change inside the same list does not reach this
            // block.
            if (oldConfigPeers !== peers || oldLayout != R.layout.tunnel_editor_peer) {
                // The ItemChangeListener lives as a tag on peersLayout, so it survives between
                // passes. It is detached and dropped only when the row layout id changed and a
                // previous list existed.
                var listener = peersLayout.getTag(R.id.item_change_listener) as ItemChangeListener?
                if (listener != null && oldConfigPeers != null && oldLayout != R.layout.tunnel_editor_peer) {
                    listener.setList(null)
                    peersLayout.setTag(R.id.item_change_listener, null)
                    listener = null
                }
                // When peers is null, no list is set and an existing listener keeps its previous
                // list.
                if (peers != null) {
                    if (listener == null) {
                        // A new listener receives the fragment current at creation; a reused
                        // listener is not given later fragments.
                        listener = ItemChangeListener(peersLayout, fragment)
                        peersLayout.setTag(R.id.item_change_listener, listener)
                    }
                    listener.setList(peers)
                }
            }
        }
        // Attaches the three fragment listeners on a fragment change or a full rebind. With no
        // fragment, the views get null listeners.
        if ((dirtyFlags and 0x1000000020L) != 0L) {
            privateKeyText.setOnClickListener(fragmentOnKeyClick)
            privateKeyText.setOnFocusChangeListener(fragmentOnKeyFocusChange)
            setExcludedApplications.setOnClickListener(fragmentOnRequestSetExcludedIncludedApplications)
        }
        if ((dirtyFlags and 0x1000000092L) != 0L) {
            setText(privateKeyText, privateKey)
        }
        // publicKeyText follows its own 0x100 mask, not the private key's 0x80, so it refreshes
        // when property 38 is notified.
        if ((dirtyFlags and 0x1000000112L) != 0L) {
            setText(publicKeyText, publicKey)
        }
        if ((dirtyFlags and 0x1200000012L) != 0L) {
            setText(rejectAfterTimeText, rejectAfterTime)
        }
        if ((dirtyFlags and 0x1080000012L) != 0L) {
            setText(rekeyAfterTimeText, rekeyAfterTime)
        }
        if ((dirtyFlags and 0x1100000012L) != 0L) {
            setText(rekeyTimeoutText, rekeyTimeout)
        }
        if ((dirtyFlags and 0x1000020012L) != 0L) {
            setText(responsePacketJunkSizeText, responsePacketJunkSize)
        }
        if ((dirtyFlags and 0x1000200012L) != 0L) {
            setText(responsePacketMagicHeaderText, responsePacketMagicHeader)
        }
        // Skipped when applicationsMask was clear, which also stops the null applicationsText from
        // erasing the label.
        if (applicationsMask != 0L) {
            setText(setExcludedApplications, applicationsText)
        }
        if ((dirtyFlags and 0x1001000012L) != 0L) {
            setText(specialJunkI1Text, specialJunkI1)
        }
        if ((dirtyFlags and 0x1002000012L) != 0L) {
            setText(specialJunkI2Text, specialJunkI2)
        }
        if ((dirtyFlags and 0x1004000012L) != 0L) {
            setText(specialJunkI3Text, specialJunkI3)
        }
        if ((dirtyFlags and 0x1008000012L) != 0L) {
            setText(specialJunkI4Text, specialJunkI4)
        }
        if ((dirtyFlags and 0x1010000012L) != 0L) {
            setText(specialJunkI5Text, specialJunkI5)
        }
        if ((dirtyFlags and 0x1000080012L) != 0L) {
            setText(transportPacketJunkSizeText, transportPacketJunkSize)
        }
        if ((dirtyFlags and 0x1000800012L) != 0L) {
            setText(transportPacketMagicHeaderText, transportPacketMagicHeader)
        }
        if ((dirtyFlags and 0x1000400012L) != 0L) {
            setText(underloadPacketMagicHeaderText, underloadPacketMagicHeader)
        }
        // Recorded last, after the sync above has compared against the previous values.
        if (peersMask != 0L) {
            this.mOldConfigPeers = peers
            this.mOldAndroidLayoutTunnelEditorPeer = R.layout.tunnel_editor_peer
        }
    }

    /**
     * Maps layout ids of views without binding expressions to their slots 34–64 in the array
     * mapBindings fills. Of these, only slot 36 reaches the superclass constructor.
     */
    companion object {
        @JvmField
        val sViewsWithIds = SparseIntArray()

        init {
            sViewsWithIds.put(R.id.interface_title, 34)
            sViewsWithIds.put(R.id.interface_name_layout, 35)
            sViewsWithIds.put(R.id.private_key_text_layout, 36)
            sViewsWithIds.put(R.id.public_key_label_layout, 37)
            sViewsWithIds.put(R.id.addresses_label_layout, 38)
            sViewsWithIds.put(R.id.listen_port_label_layout, 39)
            sViewsWithIds.put(R.id.dns_servers_label_layout, 40)
            sViewsWithIds.put(R.id.mtu_label_layout, 41)
            sViewsWithIds.put(R.id.junk_packet_count_layout, 42)
            sViewsWithIds.put(R.id.junk_packet_min_size_layout, 43)
            sViewsWithIds.put(R.id.junk_packet_max_size_layout, 44)
            sViewsWithIds.put(R.id.init_packet_junk_size_layout, 45)
            sViewsWithIds.put(R.id.response_packet_junk_size_layout, 46)
            sViewsWithIds.put(R.id.cookie_reply_packet_junk_size_layout, 47)
            sViewsWithIds.put(R.id.transport_packet_junk_size_layout, 48)
            sViewsWithIds.put(R.id.init_packet_magic_header_layout, 49)
            sViewsWithIds.put(R.id.response_packet_magic_header_layout, 50)
            sViewsWithIds.put(R.id.underload_packet_magic_header_layout, 51)
            sViewsWithIds.put(R.id.transport_packet_magic_header_layout, 52)
            sViewsWithIds.put(R.id.special_junk_i1_layout, 53)
            sViewsWithIds.put(R.id.special_junk_i2_layout, 54)
            sViewsWithIds.put(R.id.special_junk_i3_layout, 55)
            sViewsWithIds.put(R.id.special_junk_i4_layout, 56)
            sViewsWithIds.put(R.id.special_junk_i5_layout, 57)
            sViewsWithIds.put(R.id.header_protection_key_layout, 58)
            sViewsWithIds.put(R.id.content_padding_addition_layout, 59)
            sViewsWithIds.put(R.id.rekey_after_time_layout, 60)
            sViewsWithIds.put(R.id.rekey_timeout_layout, 61)
            sViewsWithIds.put(R.id.reject_after_time_layout, 62)
            sViewsWithIds.put(R.id.keepalive_timeout_layout, 63)
            sViewsWithIds.put(R.id.max_handshake_attempts_layout, 64)
        }
    }
}

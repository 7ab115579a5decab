package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.cevikvpn.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.amnezia.awg.fragment.TunnelEditorFragment;
import org.amnezia.awg.viewmodel.ConfigProxy;

/**
 * Binding of layout tunnel_editor_fragment: the views TunnelEditorFragmentBindingImpl binds and
 * its three variables.
 */
public abstract class TunnelEditorFragmentBinding extends ViewDataBinding {
    public final MaterialButton addPeerButton;
    public final TextInputEditText addressesLabelText;
    public final TextInputEditText contentPaddingAdditionText;
    public final TextInputEditText cookieReplyPacketJunkSizeText;
    public final TextInputEditText dnsServersText;
    public final TextInputEditText headerProtectionKeyText;
    public final TextInputEditText initPacketJunkSizeText;
    public final TextInputEditText initPacketMagicHeaderText;
    public final TextInputEditText interfaceNameText;
    public final TextInputEditText junkPacketCountText;
    public final TextInputEditText junkPacketMaxSizeText;
    public final TextInputEditText junkPacketMinSizeText;
    public final TextInputEditText keepaliveTimeoutText;
    public final TextInputEditText listenPortText;
    public final CoordinatorLayout mainContainer;
    public final TextInputEditText maxHandshakeAttemptsText;
    public final TextInputEditText mtuText;
    public final LinearLayout peersLayout;
    public final TextInputEditText privateKeyText;
    public final TextInputLayout privateKeyTextLayout;
    public final TextInputEditText publicKeyText;
    public final TextInputEditText rejectAfterTimeText;
    public final TextInputEditText rekeyAfterTimeText;
    public final TextInputEditText rekeyTimeoutText;
    public final TextInputEditText responsePacketJunkSizeText;
    public final TextInputEditText responsePacketMagicHeaderText;
    public final MaterialButton setExcludedApplications;
    public final TextInputEditText specialJunkI1Text;
    public final TextInputEditText specialJunkI2Text;
    public final TextInputEditText specialJunkI3Text;
    public final TextInputEditText specialJunkI4Text;
    public final TextInputEditText specialJunkI5Text;
    public final TextInputEditText transportPacketJunkSizeText;
    public final TextInputEditText transportPacketMagicHeaderText;
    public final TextInputEditText underloadPacketMagicHeaderText;

    @Nullable
    public ConfigProxy mConfig;
    @Nullable
    public TunnelEditorFragment mFragment;
    @Nullable
    public String mName;

    protected TunnelEditorFragmentBinding(View root, MaterialButton addPeerButton,
            TextInputEditText addressesLabelText, TextInputEditText contentPaddingAdditionText,
            TextInputEditText cookieReplyPacketJunkSizeText, TextInputEditText dnsServersText,
            TextInputEditText headerProtectionKeyText, TextInputEditText initPacketJunkSizeText,
            TextInputEditText initPacketMagicHeaderText, TextInputEditText interfaceNameText,
            TextInputEditText junkPacketCountText, TextInputEditText junkPacketMaxSizeText,
            TextInputEditText junkPacketMinSizeText, TextInputEditText keepaliveTimeoutText,
            TextInputEditText listenPortText, CoordinatorLayout mainContainer,
            TextInputEditText maxHandshakeAttemptsText, TextInputEditText mtuText,
            LinearLayout peersLayout, TextInputEditText privateKeyText,
            TextInputLayout privateKeyTextLayout, TextInputEditText publicKeyText,
            TextInputEditText rejectAfterTimeText, TextInputEditText rekeyAfterTimeText,
            TextInputEditText rekeyTimeoutText, TextInputEditText responsePacketJunkSizeText,
            TextInputEditText responsePacketMagicHeaderText, MaterialButton setExcludedApplications,
            TextInputEditText specialJunkI1Text, TextInputEditText specialJunkI2Text,
            TextInputEditText specialJunkI3Text, TextInputEditText specialJunkI4Text,
            TextInputEditText specialJunkI5Text, TextInputEditText transportPacketJunkSizeText,
            TextInputEditText transportPacketMagicHeaderText,
            TextInputEditText underloadPacketMagicHeaderText) {
        // Slots 0-3 of updateRegistration: excluded list, interface, peers, included list.
        super(root, 4);
        this.addPeerButton = addPeerButton;
        this.addressesLabelText = addressesLabelText;
        this.contentPaddingAdditionText = contentPaddingAdditionText;
        this.cookieReplyPacketJunkSizeText = cookieReplyPacketJunkSizeText;
        this.dnsServersText = dnsServersText;
        this.headerProtectionKeyText = headerProtectionKeyText;
        this.initPacketJunkSizeText = initPacketJunkSizeText;
        this.initPacketMagicHeaderText = initPacketMagicHeaderText;
        this.interfaceNameText = interfaceNameText;
        this.junkPacketCountText = junkPacketCountText;
        this.junkPacketMaxSizeText = junkPacketMaxSizeText;
        this.junkPacketMinSizeText = junkPacketMinSizeText;
        this.keepaliveTimeoutText = keepaliveTimeoutText;
        this.listenPortText = listenPortText;
        this.mainContainer = mainContainer;
        this.maxHandshakeAttemptsText = maxHandshakeAttemptsText;
        this.mtuText = mtuText;
        this.peersLayout = peersLayout;
        this.privateKeyText = privateKeyText;
        this.privateKeyTextLayout = privateKeyTextLayout;
        this.publicKeyText = publicKeyText;
        this.rejectAfterTimeText = rejectAfterTimeText;
        this.rekeyAfterTimeText = rekeyAfterTimeText;
        this.rekeyTimeoutText = rekeyTimeoutText;
        this.responsePacketJunkSizeText = responsePacketJunkSizeText;
        this.responsePacketMagicHeaderText = responsePacketMagicHeaderText;
        this.setExcludedApplications = setExcludedApplications;
        this.specialJunkI1Text = specialJunkI1Text;
        this.specialJunkI2Text = specialJunkI2Text;
        this.specialJunkI3Text = specialJunkI3Text;
        this.specialJunkI4Text = specialJunkI4Text;
        this.specialJunkI5Text = specialJunkI5Text;
        this.transportPacketJunkSizeText = transportPacketJunkSizeText;
        this.transportPacketMagicHeaderText = transportPacketMagicHeaderText;
        this.underloadPacketMagicHeaderText = underloadPacketMagicHeaderText;
    }

    public abstract void setConfig(@Nullable ConfigProxy config);

    public abstract void setFragment(@Nullable TunnelEditorFragment fragment);

    public abstract void setName(@Nullable String name);

    public static TunnelEditorFragmentBinding inflate(LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        View view = inflater.inflate(R.layout.tunnel_editor_fragment, root, false);
        if (attachToRoot && root != null) {
            root.addView(view);
        }
        return new TunnelEditorFragmentBindingImpl(view);
    }
}

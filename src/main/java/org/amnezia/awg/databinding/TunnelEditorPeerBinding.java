package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cevikvpn.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.amnezia.awg.viewmodel.PeerProxy;

/** Binding of layout tunnel_editor_peer: one peer of the tunnel editor. */
public abstract class TunnelEditorPeerBinding extends ViewDataBinding {
    public final TextInputEditText publicKeyText;
    public final TextInputEditText preSharedKeyText;
    public final TextInputEditText allowedIpsText;
    public final TextInputEditText endpointText;
    public final TextInputEditText persistentKeepaliveText;
    public final MaterialButton deleteButton;

    @Nullable
    public PeerProxy mItem;

    protected TunnelEditorPeerBinding(View root, TextInputEditText publicKeyText,
            TextInputEditText preSharedKeyText, TextInputEditText allowedIpsText,
            TextInputEditText endpointText, TextInputEditText persistentKeepaliveText,
            MaterialButton deleteButton) {
        // Slot 0 of updateRegistration: the bound peer.
        super(root, 1);
        this.publicKeyText = publicKeyText;
        this.preSharedKeyText = preSharedKeyText;
        this.allowedIpsText = allowedIpsText;
        this.endpointText = endpointText;
        this.persistentKeepaliveText = persistentKeepaliveText;
        this.deleteButton = deleteButton;
    }

    public abstract void setItem(@Nullable PeerProxy item);

    public static TunnelEditorPeerBinding inflate(LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        View view = inflater.inflate(R.layout.tunnel_editor_peer, root, false);
        if (attachToRoot && root != null) {
            root.addView(view);
        }
        return new TunnelEditorPeerBindingImpl(view);
    }
}

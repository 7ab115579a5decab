package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.cevikvpn.app.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Binding of layout config_naming_dialog_fragment: the tunnel name field and its layout. */
public abstract class ConfigNamingDialogFragmentBinding extends ViewDataBinding {
    public final TextInputEditText tunnelNameText;
    public final TextInputLayout tunnelNameTextLayout;

    protected ConfigNamingDialogFragmentBinding(View root, TextInputEditText tunnelNameText,
            TextInputLayout tunnelNameTextLayout) {
        super(root, 0);
        this.tunnelNameText = tunnelNameText;
        this.tunnelNameTextLayout = tunnelNameTextLayout;
    }

    /** Inflates the layout and binds it at once, which installs the name filter. */
    public static ConfigNamingDialogFragmentBinding inflate(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.config_naming_dialog_fragment, null, false);
        Object[] bindings = mapBindings(view, 3,
                ConfigNamingDialogFragmentBindingImpl.sViewsWithIds);
        ConfigNamingDialogFragmentBindingImpl binding = new ConfigNamingDialogFragmentBindingImpl(
                view, (TextInputEditText) bindings[1], (TextInputLayout) bindings[2]);
        binding.executePendingBindings();
        return binding;
    }
}

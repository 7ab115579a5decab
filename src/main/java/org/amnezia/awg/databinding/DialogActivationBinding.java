package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cevikvpn.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * View binding of layout dialog_activation: the login and password fields and three buttons.
 */
public final class DialogActivationBinding {
    private final ScrollView rootView;

    public final TextInputEditText loginEditText;

    public final TextInputEditText passwordEditText;

    public final MaterialButton activateButton;

    public final MaterialButton trialButton;

    public final MaterialButton cancelButton;

    private DialogActivationBinding(ScrollView rootView, TextInputEditText loginEditText,
            TextInputEditText passwordEditText, MaterialButton activateButton,
            MaterialButton trialButton, MaterialButton cancelButton) {
        this.rootView = rootView;
        this.loginEditText = loginEditText;
        this.passwordEditText = passwordEditText;
        this.activateButton = activateButton;
        this.trialButton = trialButton;
        this.cancelButton = cancelButton;
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static DialogActivationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogActivationBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_activation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DialogActivationBinding((ScrollView) root,
                find(root, R.id.loginEditText, "loginEditText"),
                find(root, R.id.passwordEditText, "passwordEditText"),
                find(root, R.id.activateButton, "activateButton"),
                find(root, R.id.trialButton, "trialButton"),
                find(root, R.id.cancelButton, "cancelButton"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, int id, String name) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return (T) view;
    }
}

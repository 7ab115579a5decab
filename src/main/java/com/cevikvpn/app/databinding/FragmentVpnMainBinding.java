package com.cevikvpn.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cevikvpn.app.R;

/** View binding of layout fragment_vpn_main. */
public final class FragmentVpnMainBinding {
    public final LinearLayout root;
    public final Spinner subscriptionSpinner;
    public final FrameLayout btnBigConnect;
    public final View glowView;
    public final TextView tvConnectionStatus;
    public final ImageView ivPower;
    public final TextView tvCountry;
    public final TextView tvTrafficStats;
    public final TextView tvConnectionTimer;

    private FragmentVpnMainBinding(LinearLayout root) {
        this.root = root;
        subscriptionSpinner = find(root, R.id.subscriptionSpinner);
        btnBigConnect = find(root, R.id.btnBigConnect);
        glowView = find(root, R.id.glowView);
        tvConnectionStatus = find(root, R.id.tvConnectionStatus);
        ivPower = find(root, R.id.ivPower);
        tvCountry = find(root, R.id.tvCountry);
        tvTrafficStats = find(root, R.id.tvTrafficStats);
        tvConnectionTimer = find(root, R.id.tvConnectionTimer);
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static FragmentVpnMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_vpn_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return new FragmentVpnMainBinding((LinearLayout) view);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}

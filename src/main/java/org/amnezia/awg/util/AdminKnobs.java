package org.amnezia.awg.util;

import android.content.RestrictionsManager;

import androidx.core.content.ContextCompat;

import org.amnezia.awg.Application;

public abstract class AdminKnobs {
    public static final RestrictionsManager restrictions;

    static {
        // Looked up once at class load, using the context Application.get() returns.
        restrictions = ContextCompat.getSystemService(Application.get(), RestrictionsManager.class);
    }
}

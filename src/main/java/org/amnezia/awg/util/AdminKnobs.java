package org.amnezia.awg.util;

import android.content.RestrictionsManager;

import androidx.core.content.ContextCompat;

import kotlin.ResultKt;

import org.amnezia.awg.Application;

public abstract class AdminKnobs {
    public static final RestrictionsManager restrictions;

    static {
        String str = Application.USER_AGENT;
        // Looked up once at class load, using the context ResultKt.get() returns.
        restrictions = ContextCompat.Api23Impl.getSystemService(ResultKt.get(), RestrictionsManager.class);
    }
}

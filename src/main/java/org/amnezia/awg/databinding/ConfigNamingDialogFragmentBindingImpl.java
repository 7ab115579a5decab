/*
 * Sets up the tunnel-name field of a naming dialog. The constructor marks one pass pending, and
 * the first executeBindings clears the flags and hands tunnelNameText a KeyInputFilter.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.cevikvpn.app.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.amnezia.awg.widget.KeyInputFilter;

public final class ConfigNamingDialogFragmentBindingImpl
        extends ConfigNamingDialogFragmentBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Bits of pending work, read and cleared together under this object's lock.
     */
    public long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tunnel_name_text_layout, 2);
    }

    public ConfigNamingDialogFragmentBindingImpl(View root, TextInputEditText textInputEditText,
            TextInputLayout textInputLayout) {
        super(root, textInputEditText, textInputLayout);
        // Bit 0 marks the first pass as pending, so the first executeBindings installs the filter.
        mDirtyFlags = 0x1L;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Sets no dirty bits, so it never schedules another pass.
        return true;
    }

    @Override
    public void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            // Copying and clearing in one block means any bit set afterwards waits for the next
            // pass and runs once.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            BindingAdapters.setFilter(tunnelNameText, new KeyInputFilter(1));
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until the first executeBindings clears the initial 0x1.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId, Object object) {
        return false;
    }
}

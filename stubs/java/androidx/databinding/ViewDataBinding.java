// Stand-in for androidx.databinding's runtime (databinding-runtime is not served): ViewDataBinding
// with only the members the app's bindings call.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {
    private static final String BINDING_TAG_PREFIX = "binding_";

    private final View mRoot;
    /** One slot per localFieldId: the observable listened to and the callback listening to it. */
    private final Object[] mLocalFieldObservables;
    private final Object[] mLocalFieldCallbacks;
    private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;

    protected ViewDataBinding(View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldObservables = new Object[localFieldCount];
        mLocalFieldCallbacks = new Object[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, int fieldId, Object object);

    /** Runs the pending bindings now; a call from inside executeBindings is deferred to a post. */
    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        // Only this binding's executeBindings runs. The library's version also notifies its
        // OnRebindCallbacks first, and those can cancel the run.
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        try {
            executeBindings();
        } finally {
            mIsExecutingPendingBindings = false;
        }
    }

    /** Posts one executePendingBindings to the main looper unless one is already waiting. */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // The rebind is always posted to a main-looper Handler. The library schedules it through a
        // Choreographer frame callback on current platforms, and it also holds the rebind back
        // while a set lifecycle owner is not started.
        mUIThreadHandler.post(mRebindRunnable);
    }

    protected void setRootTag(View view) {
        // The binding goes into the view's plain tag and replaces any string tag there. The
        // library stores the binding under its own tag key, so the plain tag stays as it is.
        view.setTag(this);
    }

    /**
     * Walks the view tree under root: the root's "layout/..._N" tag and the "binding_N" tags give
     * slot N; other views whose id is in viewsWithIds get the slot mapped to that id.
     */
    public static Object[] mapBindings(View root, int numBindings, SparseIntArray viewsWithIds) {
        // No included-layout table is taken, so views of included layouts are not bound here. The
        // library's mapBindings can bind them.
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
            boolean isRoot) {
        Object objTag = view.getTag();
        String tag = objTag instanceof String ? (String) objTag : null;
        boolean isBound = false;
        if (isRoot && tag != null && tag.startsWith("layout")) {
            int underscoreIndex = tag.lastIndexOf('_');
            if (underscoreIndex > 0 && isNumeric(tag, underscoreIndex + 1)) {
                int index = Integer.parseInt(tag.substring(underscoreIndex + 1));
                if (bindings[index] == null) {
                    bindings[index] = view;
                }
                isBound = true;
            }
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            int index = Integer.parseInt(tag.substring(BINDING_TAG_PREFIX.length()));
            if (bindings[index] == null) {
                bindings[index] = view;
            }
            isBound = true;
        }
        if (!isBound) {
            int id = view.getId();
            if (id > 0 && viewsWithIds != null) {
                int index = viewsWithIds.get(id, -1);
                if (index >= 0 && bindings[index] == null) {
                    bindings[index] = view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                mapBindings(viewGroup.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static boolean isNumeric(String text, int start) {
        if (start >= text.length()) {
            return false;
        }
        for (int i = start; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Listens to observable in slot localFieldId instead of what the slot held; true when it changed. */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        if (mLocalFieldObservables[localFieldId] == observable) {
            return false;
        }
        unregisterFrom(localFieldId);
        if (observable != null) {
            // This callback holds the binding strongly. The library listens through weak-reference
            // listeners, so there an observable does not keep a binding alive.
            Observable.OnPropertyChangedCallback callback = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    handleFieldChange(localFieldId, propertyId, sender);
                }
            };
            observable.addOnPropertyChangedCallback(callback);
            mLocalFieldObservables[localFieldId] = observable;
            mLocalFieldCallbacks[localFieldId] = callback;
        }
        return true;
    }

    /** As above for a list; any change of the list is reported as field id 0. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected boolean updateRegistration(int localFieldId, ObservableList observable) {
        if (mLocalFieldObservables[localFieldId] == observable) {
            return false;
        }
        unregisterFrom(localFieldId);
        if (observable != null) {
            ObservableList.OnListChangedCallback callback = new ObservableList.OnListChangedCallback() {
                @Override
                public void onChanged(ObservableList sender) {
                    handleFieldChange(localFieldId, 0, sender);
                }

                @Override
                public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {
                    handleFieldChange(localFieldId, 0, sender);
                }

                @Override
                public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {
                    handleFieldChange(localFieldId, 0, sender);
                }

                @Override
                public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition,
                        int itemCount) {
                    handleFieldChange(localFieldId, 0, sender);
                }

                @Override
                public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {
                    handleFieldChange(localFieldId, 0, sender);
                }
            };
            observable.addOnListChangedCallback(callback);
            mLocalFieldObservables[localFieldId] = observable;
            mLocalFieldCallbacks[localFieldId] = callback;
        }
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void unregisterFrom(int localFieldId) {
        Object observable = mLocalFieldObservables[localFieldId];
        Object callback = mLocalFieldCallbacks[localFieldId];
        if (observable instanceof Observable) {
            ((Observable) observable).removeOnPropertyChangedCallback(
                    (Observable.OnPropertyChangedCallback) callback);
        } else if (observable instanceof ObservableList) {
            ((ObservableList) observable).removeOnListChangedCallback(
                    (ObservableList.OnListChangedCallback) callback);
        }
        mLocalFieldObservables[localFieldId] = null;
        mLocalFieldCallbacks[localFieldId] = null;
    }

    private void handleFieldChange(int localFieldId, int fieldId, Object sender) {
        if (onFieldChange(localFieldId, fieldId, sender)) {
            requestRebind();
        }
    }
}

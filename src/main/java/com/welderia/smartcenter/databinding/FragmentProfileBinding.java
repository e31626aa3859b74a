/*
 * Wraps the inflated profile layout without exposing any child views, so callers reach the layout
 * only through getRoot(). With no variables and empty bindings, the class does little beyond
 * tagging the root so DataBindingUtil can map the view back to this binding.
 */
package com.welderia.smartcenter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.welderia.smartcenter.R;

/** Binding for res/layout/fragment_profile.xml, as data binding's generator would write it (no bound views). */
public class FragmentProfileBinding extends ViewDataBinding {

    public FragmentProfileBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        setRootTag(root);
    }

    @NonNull
    public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        // DataBindingUtil inflates the layout by id. attach decides whether the root joins parent
        // or parent only supplies layout params.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_profile, parent, attach);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { requestRebind(); }
    @Override public boolean hasPendingBindings() { return false; }
}

/*
 * Wraps the privacy-policy screen's layout, exposing its WebView and holding a
 * PrivacyPolicyViewModel reference for the fragment. The view model is only stored: setting it
 * neither notifies nor rebinds, and executeBindings is empty, so nothing in the layout reacts to
 * it.
 */
package com.welderia.smartcenter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.welderia.smartcenter.R;
import com.welderia.smartcenter.presentation.fragments.PrivacyPolicyViewModel;

/** Binding for res/layout/fragment_privacy_policy.xml, as data binding's generator would write it. */
public class FragmentPrivacyPolicyBinding extends ViewDataBinding {
    @NonNull public final WebView wvPrivacyPolicy;
    @Nullable private PrivacyPolicyViewModel mPrivacyViewModel;

    public FragmentPrivacyPolicyBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        wvPrivacyPolicy = root.findViewById(R.id.wvPrivacyPolicy);
        setRootTag(root);
    }

    @NonNull
    public static FragmentPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_privacy_policy, parent, attach);
    }

    /**
     * Plain assignment. Null is accepted and clears the reference.
     */
    public void setPrivacyViewModel(@Nullable PrivacyPolicyViewModel privacyViewModel) {
        mPrivacyViewModel = privacyViewModel;
    }

    @Nullable
    public PrivacyPolicyViewModel getPrivacyViewModel() {
        return mPrivacyViewModel;
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    /**
     * Returns false, so a view model passed by variable id is not stored. Only the typed setter
     * keeps it.
     */
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { requestRebind(); }
    @Override public boolean hasPendingBindings() { return false; }
}

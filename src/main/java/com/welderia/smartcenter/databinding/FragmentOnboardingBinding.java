/*
 * Wraps the onboarding screen's inflated layout and exposes its pager, dots indicator and start
 * button, each found by id once in the constructor. There are no variables or observed fields, so
 * a rebind runs an empty executeBindings. Callers drive the views directly.
 */
package com.welderia.smartcenter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.welderia.smartcenter.R;

/** Hand-written equivalent of the binding class data binding generates for res/layout/fragment_onboarding.xml. */
public class FragmentOnboardingBinding extends ViewDataBinding {
    @NonNull public final ViewPager2 viewPager;
    @NonNull public final DotsIndicator dotsIndicator;
    @NonNull public final Button startButton;

    public FragmentOnboardingBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        viewPager = root.findViewById(R.id.view_pager);
        dotsIndicator = root.findViewById(R.id.dots_indicator);
        startButton = root.findViewById(R.id.start_button);
        // Tagging the root lets DataBindingUtil return this binding for the view later.
        setRootTag(root);
    }

    @NonNull
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, parent, attach);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    /**
     * Returns false for every id, because this layout has no variables to accept.
     */
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    /**
     * Empty, so the rebind that invalidateAll schedules through requestRebind changes nothing.
     */
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { requestRebind(); }
    @Override public boolean hasPendingBindings() { return false; }
}

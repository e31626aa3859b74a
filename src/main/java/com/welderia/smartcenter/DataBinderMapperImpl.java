/*
 * Maps data-binding layouts to their binding classes by name, using reflection. getLayoutId turns
 * a root tag into a layout id by reading the matching field of R.layout. getDataBinder turns a
 * layout id back into its resource entry name and builds the Binding class named after it. Both
 * directions rest on the same naming rule, so a layout and its binding class must keep matching
 * names.
 */
package com.welderia.smartcenter;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Stands for the mapper that data binding's generator writes for this module: a layout whose root is
 * tagged "layout/NAME_0" maps to com.welderia.smartcenter.databinding.<Name>Binding, built with
 * (DataBindingComponent, View) as the generator's binding classes are.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String BINDING_PACKAGE = "com.welderia.smartcenter.databinding.";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        String name = view.getResources().getResourceEntryName(layoutId);
        StringBuilder cls = new StringBuilder(BINDING_PACKAGE);
        // Each underscore-separated part gets a capital first letter, so "activity_main" becomes
        // ActivityMainBinding in BINDING_PACKAGE.
        for (String part : name.split("_")) {
            if (!part.isEmpty()) cls.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            return (ViewDataBinding) Class.forName(cls.append("Binding").toString())
                    .getConstructor(DataBindingComponent.class, View.class).newInstance(component, view);
        } catch (ClassNotFoundException e) {
            // A layout with no binding class gives null rather than an error; other reflection
            // failures are rethrown unchecked.
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;   // no <merge> roots
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null || !tag.startsWith("layout/")) return 0;
        // Cutting at the last underscore drops only the "_0" suffix, so "layout/activity_main_0"
        // looks up the field R.layout.activity_main.
        String name = tag.substring("layout/".length(), tag.lastIndexOf('_'));
        try {
            return R.layout.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}

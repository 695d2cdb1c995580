// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Builds an alert dialog whose content is a layout, with access to the layout's views.
 */
public class LayoutDialogBuilder {

    private final AlertDialog.Builder builder;
    private final View view;

    public LayoutDialogBuilder(Context context, int themeResId, int layoutResId) {
        builder = new AlertDialog.Builder(context, themeResId);
        view = LayoutInflater.from(builder.getContext()).inflate(layoutResId, null);
        builder.setView(view);
    }

    public LayoutDialogBuilder setTitle(int titleResId) {
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        return this;
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    public AlertDialog create() {
        return builder.create();
    }
}

// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Wraps the root view of an inflated layout and finds the views inside it.
 */
public class ContentView {

    private final View view;

    public ContentView(View view) {
        this.view = view;
    }

    /** Inflates the layout for a fragment (not attached to the container). */
    public static ContentView inflate(int layoutResId, LayoutInflater inflater, ViewGroup container) {
        return new ContentView(inflater.inflate(layoutResId, container, false));
    }

    /** Inflates the layout into the parent view (custom views inflating their own content). */
    public static ContentView inflate(int layoutResId, Context context, ViewGroup parent) {
        return new ContentView(LayoutInflater.from(context).inflate(layoutResId, parent, parent != null));
    }

    public static ContentView create(int layoutResId, LayoutInflater inflater, ViewGroup container) {
        return inflate(layoutResId, inflater, container);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) view.findViewById(id);
    }

    public <T extends View> T findChild(int id) {
        return findView(id);
    }

    public <T extends View> T find(int id) {
        return findView(id);
    }

    public <T extends View> T findViewById(int id) {
        return findView(id);
    }

    public EditText findEditText(int id) {
        return findView(id);
    }

    public EditText getEditText(int id) {
        return findView(id);
    }

    public View getView() {
        return view;
    }

    public <T extends View> T getView(int id) {
        return findView(id);
    }

    public View getItemView() {
        return view;
    }

    public View getRoot() {
        return view;
    }

    public View getRootView() {
        return view;
    }

    public View getContentView() {
        return view;
    }
}

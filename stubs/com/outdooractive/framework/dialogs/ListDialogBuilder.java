// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.views.DialogStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds and shows a dialog: title, message, a list of texts or a menu tree, an optional search
 * field and checkbox, and positive/negative buttons. The builder is itself the (headless) fragment
 * that shows the dialog while it is added, so its settings survive in its arguments. The answer
 * goes to the callback set with {@link #setCallback}, else to the parent fragment or activity when
 * they are a {@link DialogCallback}.
 */
public class ListDialogBuilder extends Fragment {

    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TITLE_RES = "title_res";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "message_res";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_POSITIVE_TEXT = "positive_button_text";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_CANCEL_OUTSIDE = "canceled_on_touch_outside";
    private static final String ARG_SCROLLABLE = "scrollable";
    private static final String ARG_LINKIFY = "linkify";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_MENU_TREE = "menu_tree";
    private static final String ARG_SINGLE_CHOICE = "single_choice";
    private static final String ARG_SHOW_CHECKBOXES = "show_checkboxes";
    private static final String ARG_SEARCHABLE = "searchable";
    private static final String ARG_CREATE_NEW = "create_new";
    private static final String ARG_CHECKBOX = "checkbox";
    private static final String ARG_CHECKBOX_TEXT = "checkbox_text";

    /** Id of the menu entry that stands for "create a new one". */
    private static final int CREATE_NEW_ID = -1;

    /** Receives the answer of a dialog and gives the theme to show it with. */
    public interface DialogCallback {
        DialogStyle.Theme getDialogTheme();

        boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data);
    }

    /** Where a dialog is shown: an activity or fragment that is able to show one right now. */
    public interface DialogHost {
        boolean canShowDialog();

        FragmentManager getDialogFragmentManager();
    }

    private DialogCallback callback;
    private AlertDialog dialog;
    private boolean answered;

    private final List<Row> rows = new ArrayList<>();
    private final List<Row> visibleRows = new ArrayList<>();
    private Row checkedRow;
    private CheckBox checkBox;
    private RowAdapter adapter;

    public ListDialogBuilder() {
        setArguments(new Bundle());
    }

    public static ListDialogBuilder create() {
        return new ListDialogBuilder();
    }

    public static ListDialogBuilder builder() {
        return create();
    }

    private Bundle args() {
        return getArguments();
    }

    public ListDialogBuilder setTitle(int titleResId) {
        args().remove(ARG_TITLE);
        args().putInt(ARG_TITLE_RES, titleResId);
        return this;
    }

    public ListDialogBuilder setTitle(CharSequence title) {
        args().remove(ARG_TITLE_RES);
        args().putCharSequence(ARG_TITLE, title);
        return this;
    }

    public ListDialogBuilder setTitleRes(int titleResId) {
        return setTitle(titleResId);
    }

    public ListDialogBuilder title(int titleResId) {
        return setTitle(titleResId);
    }

    public ListDialogBuilder title(CharSequence title) {
        return setTitle(title);
    }

    public ListDialogBuilder setMessage(int messageResId) {
        args().remove(ARG_MESSAGE);
        args().putInt(ARG_MESSAGE_RES, messageResId);
        return this;
    }

    public ListDialogBuilder setMessage(CharSequence message) {
        args().remove(ARG_MESSAGE_RES);
        args().putCharSequence(ARG_MESSAGE, message);
        return this;
    }

    public ListDialogBuilder message(int messageResId) {
        return setMessage(messageResId);
    }

    public ListDialogBuilder message(CharSequence message) {
        return setMessage(message);
    }

    public ListDialogBuilder messageRes(int messageResId) {
        return setMessage(messageResId);
    }

    public ListDialogBuilder setPositiveButton(int textResId) {
        args().remove(ARG_POSITIVE_TEXT);
        args().putInt(ARG_POSITIVE, textResId);
        return this;
    }

    public ListDialogBuilder setPositiveButton(CharSequence text) {
        args().remove(ARG_POSITIVE);
        args().putCharSequence(ARG_POSITIVE_TEXT, text);
        return this;
    }

    private boolean hasPositiveButton() {
        return text(ARG_POSITIVE_TEXT, ARG_POSITIVE) != null;
    }

    public ListDialogBuilder positiveButton(int textResId) {
        return setPositiveButton(textResId);
    }

    public ListDialogBuilder setNegativeButton(int textResId) {
        args().putInt(ARG_NEGATIVE, textResId);
        return this;
    }

    public ListDialogBuilder negativeButton(int textResId) {
        return setNegativeButton(textResId);
    }

    public ListDialogBuilder setCancelable(boolean cancelable) {
        args().putBoolean(ARG_CANCELABLE, cancelable);
        return this;
    }

    public ListDialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public ListDialogBuilder canceledOnTouchOutside(boolean cancel) {
        args().putBoolean(ARG_CANCEL_OUTSIDE, cancel);
        return this;
    }

    /** Puts the message into a scroll view, for texts longer than the screen. */
    public ListDialogBuilder scrollable(boolean scrollable) {
        args().putBoolean(ARG_SCROLLABLE, scrollable);
        return this;
    }

    /** Makes web addresses, e-mail addresses and phone numbers in the message clickable. */
    public ListDialogBuilder linkify(boolean linkify) {
        args().putBoolean(ARG_LINKIFY, linkify);
        return this;
    }

    public ListDialogBuilder setItems(List<? extends CharSequence> items) {
        args().remove(ARG_MENU_TREE);
        args().putCharSequenceArrayList(ARG_ITEMS, new ArrayList<CharSequence>(items));
        return this;
    }

    public ListDialogBuilder setItems(CharSequence[] items) {
        return setItems(Arrays.asList(items));
    }

    /** Shows the children of the root node as the list (nodes with children as headings). */
    public ListDialogBuilder setItems(MenuTreeNode root) {
        return setMenuTree(root);
    }

    public ListDialogBuilder items(List<? extends CharSequence> items) {
        return setItems(items);
    }

    public ListDialogBuilder items(CharSequence[] items) {
        return setItems(items);
    }

    public ListDialogBuilder items(MenuTreeNode root) {
        return setMenuTree(root);
    }

    public ListDialogBuilder setMenuTree(MenuTreeNode root) {
        args().remove(ARG_ITEMS);
        args().putParcelable(ARG_MENU_TREE, root);
        return this;
    }

    /** Shows a radio mark on the list entries; the marked entry is the answer. */
    public ListDialogBuilder setSingleChoice(boolean singleChoice) {
        args().putBoolean(ARG_SINGLE_CHOICE, singleChoice);
        return this;
    }

    public ListDialogBuilder singleChoice(boolean singleChoice) {
        return setSingleChoice(singleChoice);
    }

    /** Whether checkable menu nodes show their check mark (default: yes). */
    public ListDialogBuilder setShowCheckboxes(boolean show) {
        args().putBoolean(ARG_SHOW_CHECKBOXES, show);
        return this;
    }

    /** Adds a search field that filters the list entries by their text. */
    public ListDialogBuilder setSearchable(boolean searchable) {
        args().putBoolean(ARG_SEARCHABLE, searchable);
        return this;
    }

    /** Offers the menu entry with id -1 ("create new"); without this it is left out. */
    public ListDialogBuilder setCreateNewEnabled(boolean enabled) {
        args().putBoolean(ARG_CREATE_NEW, enabled);
        return this;
    }

    /** Shows a checkbox below the content; its state is in the answer (isCheckBoxChecked). */
    public ListDialogBuilder setCheckBoxEnabled(boolean enabled) {
        args().putBoolean(ARG_CHECKBOX, enabled);
        return this;
    }

    public ListDialogBuilder setCheckboxVisible(boolean visible) {
        return setCheckBoxEnabled(visible);
    }

    public ListDialogBuilder showCheckBox(boolean show) {
        return setCheckBoxEnabled(show);
    }

    public ListDialogBuilder setCheckBoxText(int textResId) {
        args().putInt(ARG_CHECKBOX_TEXT, textResId);
        return this;
    }

    public ListDialogBuilder setCheckboxText(int textResId) {
        return setCheckBoxText(textResId);
    }

    public ListDialogBuilder checkBoxText(int textResId) {
        return setCheckBoxText(textResId);
    }

    public ListDialogBuilder setCallback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public ListDialogBuilder setListener(DialogCallback callback) {
        return setCallback(callback);
    }

    /** The configured dialog fragment, ready to be added or shown. */
    public ListDialogBuilder build() {
        return this;
    }

    /** A new dialog with the same settings and callback. */
    public ListDialogBuilder copy() {
        ListDialogBuilder copy = new ListDialogBuilder();
        copy.args().putAll(args());
        copy.callback = callback;
        return copy;
    }

    /**
     * Shows the dialog in the host; the answer carries the request code. Nothing is shown when
     * the host cannot show a dialog right now.
     */
    public void show(int requestCode, DialogHost host) {
        if (host == null || !host.canShowDialog()) {
            return;
        }
        ListDialogBuilder target = isAdded() || answered ? copy() : this;
        target.args().putInt(ARG_REQUEST_CODE, requestCode);
        host.getDialogFragmentManager().beginTransaction()
                .add(target, ListDialogBuilder.class.getName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog == null && !answered) {
            dialog = createDialog(getActivity());
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        // The window goes with the activity; the fragment shows it again when started again.
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
        super.onStop();
    }

    private DialogCallback findCallback() {
        if (callback != null) {
            return callback;
        }
        if (getParentFragment() instanceof DialogCallback) {
            return (DialogCallback) getParentFragment();
        }
        if (getActivity() instanceof DialogCallback) {
            return (DialogCallback) getActivity();
        }
        return null;
    }

    private CharSequence text(String key, String resKey) {
        if (args().containsKey(resKey) && args().getInt(resKey) != 0) {
            return getString(args().getInt(resKey));
        }
        return args().getCharSequence(key);
    }

    private AlertDialog createDialog(Context context) {
        DialogCallback target = findCallback();
        DialogStyle.Theme theme = target != null ? target.getDialogTheme() : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme != null ? theme.getStyleResId() : 0);

        CharSequence title = text(ARG_TITLE, ARG_TITLE_RES);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(createContent(context));
        if (hasPositiveButton()) {
            builder.setPositiveButton(text(ARG_POSITIVE_TEXT, ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    deliver(DialogUtils.ResultType.POSITIVE, checkedRow);
                }
            });
        }
        if (args().getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args().getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    deliver(DialogUtils.ResultType.NEGATIVE, null);
                }
            });
        }
        boolean cancelable = args().getBoolean(ARG_CANCELABLE, true);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                deliver(DialogUtils.ResultType.CANCELLED, null);
            }
        });
        AlertDialog created = builder.create();
        created.setCanceledOnTouchOutside(cancelable && args().getBoolean(ARG_CANCEL_OUTSIDE, cancelable));
        return created;
    }

    private View createContent(Context context) {
        int padding = dp(context, 20);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);

        CharSequence message = text(ARG_MESSAGE, ARG_MESSAGE_RES);
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            messageView.setText(message);
            if (args().getBoolean(ARG_LINKIFY)) {
                Linkify.addLinks(messageView, Linkify.ALL);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (args().getBoolean(ARG_SCROLLABLE)) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(messageView);
                content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            } else {
                content.addView(messageView);
            }
        }

        buildRows();
        if (!rows.isEmpty()) {
            if (args().getBoolean(ARG_SEARCHABLE)) {
                EditText search = new EditText(context);
                search.setSingleLine(true);
                search.setHint(android.R.string.search_go);
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        filterRows(s.toString());
                    }
                });
                content.addView(search);
            }
            ListView list = new ListView(context);
            adapter = new RowAdapter(context);
            filterRows("");
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onRowClicked(visibleRows.get(position));
                }
            });
            content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (args().getBoolean(ARG_CHECKBOX)) {
            checkBox = new CheckBox(context);
            if (args().getInt(ARG_CHECKBOX_TEXT) != 0) {
                checkBox.setText(args().getInt(ARG_CHECKBOX_TEXT));
            }
            content.addView(checkBox);
        }
        return content;
    }

    private void buildRows() {
        rows.clear();
        checkedRow = null;
        List<CharSequence> items = args().getCharSequenceArrayList(ARG_ITEMS);
        MenuTreeNode root = args().getParcelable(ARG_MENU_TREE);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                rows.add(new Row(items.get(i), i, null, false));
            }
        } else if (root != null) {
            addNodes(root);
        }
    }

    private void addNodes(MenuTreeNode parent) {
        boolean createNew = args().getBoolean(ARG_CREATE_NEW);
        for (int i = 0; i < parent.getChildCount(); i++) {
            MenuTreeNode node = parent.getChild(i);
            if (node.getChildCount() > 0) {
                rows.add(new Row(node.getTitle(), -1, node, true));
                addNodes(node);
            } else if (createNew || node.getId() != CREATE_NEW_ID) {
                Row row = new Row(node.getTitle(), countEntries(), node, false);
                rows.add(row);
                if (checkedRow == null && node.isCheckable() && node.isChecked()) {
                    checkedRow = row;
                }
            }
        }
    }

    private int countEntries() {
        int count = 0;
        for (Row row : rows) {
            if (!row.heading) {
                count++;
            }
        }
        return count;
    }

    private void filterRows(String query) {
        String needle = query.trim().toLowerCase(Locale.getDefault());
        visibleRows.clear();
        for (Row row : rows) {
            if (needle.isEmpty() || (!row.heading && String.valueOf(row.label).toLowerCase(Locale.getDefault()).contains(needle))) {
                visibleRows.add(row);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean showsCheck(Row row) {
        if (row.heading) {
            return false;
        }
        if (args().getBoolean(ARG_SINGLE_CHOICE)) {
            return true;
        }
        return row.node != null && row.node.isCheckable() && args().getBoolean(ARG_SHOW_CHECKBOXES, true);
    }

    private void onRowClicked(Row row) {
        if (row.heading) {
            return;
        }
        if (showsCheck(row) && hasPositiveButton()) {
            // With a positive button the click only marks the entry; the button confirms it.
            checkedRow = row;
            adapter.notifyDataSetChanged();
            return;
        }
        checkedRow = row;
        deliver(DialogUtils.ResultType.ITEM_SELECTED, row);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void deliver(DialogUtils.ResultType type, Row selected) {
        if (answered) {
            return;
        }
        answered = true;
        Intent data = new Intent();
        if (selected != null) {
            data.putExtra(DialogUtils.EXTRA_SELECTED_INDEX, selected.index);
            if (selected.node != null) {
                for (Row row : rows) {
                    if (row.node != null && row.node.isCheckable()) {
                        row.node.setChecked(row == selected);
                    }
                }
                data.putExtra(DialogUtils.EXTRA_SELECTED_ITEM, selected.node);
                data.putExtra(DialogUtils.EXTRA_SELECTED_ID, selected.node.getId());
                data.putExtra(DialogUtils.EXTRA_MENU_TREE, selected.node);
            } else {
                data.putExtra(DialogUtils.EXTRA_SELECTED_ITEM, selected.index);
                data.putExtra(DialogUtils.EXTRA_SELECTED_ID, selected.index);
            }
        }
        if (checkBox != null) {
            data.putExtra(DialogUtils.EXTRA_CHECKBOX_CHECKED, checkBox.isChecked());
        }
        DialogCallback target = findCallback();
        if (target != null) {
            target.onDialogResult(args().getInt(ARG_REQUEST_CODE), type, data);
        }
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** One line of the list: a heading (node with children) or an entry. */
    private static final class Row {
        final CharSequence label;
        final int index;
        final MenuTreeNode node;
        final boolean heading;

        Row(CharSequence label, int index, MenuTreeNode node, boolean heading) {
            this.label = label;
            this.index = index;
            this.node = node;
            this.heading = heading;
        }
    }

    private final class RowAdapter extends BaseAdapter {
        private final Context context;

        RowAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return visibleRows.size();
        }

        @Override
        public Row getItem(int position) {
            return visibleRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return !getItem(position).heading;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = getItem(position);
            CheckedTextView view = new CheckedTextView(context);
            int padding = dp(context, 12);
            view.setPadding(row.heading ? 0 : padding, padding, padding, padding);
            view.setMinHeight(dp(context, 48));
            view.setText(row.label);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, row.heading ? 14 : 16);
            if (row.heading) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (showsCheck(row)) {
                TypedValue indicator = new TypedValue();
                int attr = args().getBoolean(ARG_SINGLE_CHOICE) || hasPositiveButton()
                        ? android.R.attr.listChoiceIndicatorSingle : android.R.attr.listChoiceIndicatorMultiple;
                if (context.getTheme().resolveAttribute(attr, indicator, true)) {
                    view.setCheckMarkDrawable(indicator.resourceId);
                }
                view.setChecked(row == checkedRow);
            }
            return view;
        }
    }
}

package de.mirorix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.views.DialogStyle;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialog helpers: turns a {@link DialogUtils.ListCallback} into the callback the dialog
 * builders take (all the static callback methods below are the same adapter under the names the
 * screens use), gives the dialog theme of the app, and builds menu trees into a layout (a menu
 * screen or a read-only list).
 */
public final class DialogFactory
{
    private final Context context;
    private Activity activity;
    private MenuTreeNode menuTree;
    private boolean singleSelection;
    private boolean hideSingleRoot;
    /**
     * Defaults to true: tapping a plain entry ends the activity unless this is turned off.
     */
    private boolean autoFinishSelection = true;
    private boolean compact;

    private DialogFactory(Context context)
    {
        this.context = context;
    }

    // ---------------------------------------------------------------------------------------------
    // dialog callbacks

    /** Adapts the callback to the dialog builders; the answer goes to callback.onDialogResult. */
    public static ListDialogBuilder.DialogCallback wrap(final DialogUtils.ListCallback callback)
    {
        // Every alias below returns this adapter, and the theme is created anew on each request.
        // With a null callback, every result reports false (not handled).
        return new ListDialogBuilder.DialogCallback()
        {
            @Override
            public DialogStyle.Theme getDialogTheme()
            {
                return createTheme();
            }

            @Override
            public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
            {
                return callback != null && callback.onDialogResult(requestCode, resultType, data);
            }
        };
    }

    public static ListDialogBuilder.DialogCallback wrapCallback(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback listener(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback createListener(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback createListDialog(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback create(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback withCallback(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback fromCallback(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback createCallback(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    public static ListDialogBuilder.DialogCallback createListCallback(DialogUtils.ListCallback callback)
    {
        return wrap(callback);
    }

    /** The context the dialogs and their icons are loaded with: the application's. */
    public static Context getInstance()
    {
        // Returns the application context; no DialogFactory is kept.
        return MyApplication.getAppContext();
    }

    /** The style of the app's dialogs. */
    public static DialogStyle.Theme createTheme()
    {
        return new DialogStyle.Theme(R.style.AppThemeDialog);
    }

    // ---------------------------------------------------------------------------------------------
    // menu trees

    /** A builder that shows a menu tree read-only (see {@link #setCompact}). */
    public static DialogFactory with(Context context)
    {
        // Same as create(Context); the tree is shown read-only only after setCompact(true).
        return new DialogFactory(context);
    }

    /** A builder for a selectable menu tree (see {@link #buildInto}). */
    public static DialogFactory create(Context context)
    {
        return new DialogFactory(context);
    }

    /** The activity that receives the selection as its result ("menu_tree") and may be finished. */
    public DialogFactory setActivity(Activity activity)
    {
        this.activity = activity;
        return this;
    }

    public DialogFactory setMenuTree(MenuTreeNode menuTree)
    {
        this.menuTree = menuTree;
        return this;
    }

    /** Only one entry can be chosen; choosing one clears the others. */
    public DialogFactory setSingleSelection(boolean singleSelection)
    {
        this.singleSelection = singleSelection;
        return this;
    }

    /** A root with a single group shows that group's entries directly. */
    public DialogFactory setHideSingleRoot(boolean hideSingleRoot)
    {
        this.hideSingleRoot = hideSingleRoot;
        return this;
    }

    /** Choosing a plain entry ends the activity with that entry as result. */
    public DialogFactory setAutoFinishSelection(boolean autoFinishSelection)
    {
        this.autoFinishSelection = autoFinishSelection;
        return this;
    }

    /** Read-only: the entries are listed as text, without selection. */
    public DialogFactory setCompact(boolean compact)
    {
        this.compact = compact;
        return this;
    }

    public void showIn(LinearLayout layout)
    {
        buildInto(layout);
    }

    /** Replaces the layout's content with the groups and entries of the menu tree. */
    public void buildInto(LinearLayout layout)
    {
        // Cleared first, so calling again rebuilds instead of appending. Without a tree the layout
        // stays empty.
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.VERTICAL);
        if (menuTree == null)
        {
            return;
        }
        MenuTreeNode root = menuTree;
        // The root is skipped only when its single child is a group; a lone plain entry stays
        // under the root.
        if (hideSingleRoot && root.getChildCount() == 1 && root.getChild(0).hasChildren())
        {
            root = root.getChild(0);
        }
        // Collects every entry of all groups, so single selection clears entries across groups.
        List<MenuTreeNode> entries = new ArrayList<>();
        // Only two levels are shown: a group's children are built as entries even if they have
        // children of their own.
        for (MenuTreeNode child : root.getChildren())
        {
            if (child.hasChildren())
            {
                layout.addView(createHeader(child.getTitle()));
                for (MenuTreeNode entry : child.getChildren())
                {
                    layout.addView(createEntry(entry, entries));
                }
            }
            else
            {
                layout.addView(createEntry(child, entries));
            }
        }
    }

    private int dp(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private View createHeader(String title)
    {
        TextView header = new TextView(context);
        header.setText(title);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(dp(16), dp(compact ? 4 : 12), dp(16), dp(4));
        return header;
    }

    private View createEntry(final MenuTreeNode node, final List<MenuTreeNode> entries)
    {
        // Recorded even in compact mode, where nothing is selectable.
        entries.add(node);
        if (compact)
        {
            TextView text = new TextView(context);
            text.setText(node.getTitle());
            text.setPadding(dp(16), dp(2), dp(16), dp(2));
            return text;
        }
        // Checkable entries become checkboxes, and so do all entries when a choice does not end
        // the activity, so the state stays visible.
        if (node.isCheckable() || !autoFinishSelection)
        {
            final CheckBox box = new CheckBox(context);
            box.setText(node.getTitle());
            box.setChecked(node.isChecked());
            box.setEnabled(node.isEnabled());
            box.setTag(node);
            box.setPadding(dp(8), dp(8), dp(16), dp(8));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked)
                {
                    if (autoFinishSelection && !singleSelection)
                    {
                        // An options menu's checkable entry: the tap is its click, handed back
                        // with the state it showed (the caller toggles, as with a menu item).
                        finishWith(node);
                        return;
                    }
                    if (checked && singleSelection)
                    {
                        // The box's parent is the built layout, so other boxes are found there by
                        // their node tag and unchecked on screen too.
                        clearOthers(node, entries, (View) button.getParent());
                    }
                    node.setChecked(checked);
                    publishTree();
                }
            });
            return box;
        }
        TextView text = new TextView(context);
        text.setText(node.getTitle());
        text.setEnabled(node.isEnabled());
        text.setPadding(dp(16), dp(12), dp(16), dp(12));
        text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A chosen entry of a single selection is marked; a plain menu entry keeps its
                // state for the caller.
                if (singleSelection)
                {
                    // Text entries exist only with autoFinishSelection on, so finishWith then ends
                    // the activity and there are no boxes to update.
                    clearOthers(node, entries, null);
                    node.setChecked(true);
                }
                finishWith(node);
            }
        });
        return text;
    }

    private void clearOthers(MenuTreeNode selected, List<MenuTreeNode> entries, View parent)
    {
        for (MenuTreeNode other : entries)
        {
            if (other != selected && other.isChecked())
            {
                other.setChecked(false);
                // Unchecking a box fires its own listener, which unchecks its node again and
                // publishes the tree. Without a parent, only the nodes change.
                View box = parent != null ? parent.findViewWithTag(other) : null;
                if (box instanceof CheckBox)
                {
                    ((CheckBox) box).setChecked(false);
                }
            }
        }
    }

    /** Keeps the whole tree with its checked entries as the activity's result. */
    private void publishTree()
    {
        if (activity != null)
        {
            // Sets the whole tree, not one entry, so the caller reads every checked state; the
            // activity stays open.
            activity.setResult(Activity.RESULT_OK, createResult(menuTree));
        }
    }

    private void finishWith(MenuTreeNode node)
    {
        // Without an activity a choice is dropped; the node's checked state may still have
        // changed.
        if (activity == null)
        {
            return;
        }
        if (autoFinishSelection)
        {
            activity.setResult(Activity.RESULT_OK, createResult(node));
            activity.finish();
        }
        else
        {
            publishTree();
        }
    }

    private Intent createResult(MenuTreeNode node)
    {
        Intent result = new Intent();
        // The same key carries either a single entry (finishWith) or the whole tree (publishTree).
        result.putExtra("menu_tree", node);
        Intent request = activity.getIntent();
        // The request's "ooi" extra is copied into the result so it comes back to the caller.
        if (request != null && request.hasExtra("ooi"))
        {
            Parcelable ooi = request.getParcelableExtra("ooi");
            result.putExtra("ooi", ooi);
        }
        return result;
    }
}

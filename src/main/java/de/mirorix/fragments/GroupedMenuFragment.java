/*
 * Builds a menu tree, passed in the arguments under "menu_tree", into the fragment's linear layout
 * through DialogFactory. Without that key, the layout stays empty.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.outdooractive.framework.menu.MenuTreeNode;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.DialogFactory;

public class GroupedMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grouped_menu, container, false);
        LinearLayout container1 = (LinearLayout) view.findViewById(R.id.grouped_menu_linear_layout);
        if (getArguments() != null && getArguments().containsKey("menu_tree")) {
            MenuTreeNode menuTree = getArguments().getParcelable("menu_tree");
            // Defaults apply when a flag is missing: single_selection and hide_single_root are
            // false, and auto_finish_selection is true. The single_selection value is what
            // setSingleSelection receives.
            boolean allowMultiple = getArguments().getBoolean("single_selection", false);
            boolean autoFinish = getArguments().getBoolean("auto_finish_selection", true);
            boolean hideSingleRoot = getArguments().getBoolean("hide_single_root", false);
            DialogFactory.create(getContext())
                    .setActivity(getActivity())
                    .setMenuTree(menuTree)
                    .setSingleSelection(allowMultiple)
                    .setHideSingleRoot(hideSingleRoot)
                    .setAutoFinishSelection(autoFinish)
                    .buildInto(container1)
            ;
        }
        return view;
    }

}

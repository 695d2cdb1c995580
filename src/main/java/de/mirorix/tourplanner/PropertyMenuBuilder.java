package de.mirorix.tourplanner;

import android.content.Context;

import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.util.StringUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.Difficulties;
import de.mirorix.objects.Difficulty;
import de.mirorix.objects.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds {@link MenuTreeNode} object trees based on {@link Property} lists and the menu structure.
 */
public final class PropertyMenuBuilder {

    /**
     * Strips the 'Qualifications - ' prefix from the Property text.
     * @param context the current context
     * @param text    the text to process
     * @return the slim down text
     */
    private static String stripQualificationPrefix(Context context, String text) {
        // Builds the prefix from the localized title, so stripping only works when the property
        // text uses the same language resource.
        String prefix = context.getString(R.string.Qualifikationen) + " - ";
        // Replaces every occurrence, not only a leading one.
        return text.replace(prefix, "");
    }

    /**
     * Returns the available qualifications as menu based on the given {@link Property} tree.
     * @param context      the current context
     * @param propertyTree the {@link Property} tree
     * @return the {@link MenuTreeNode}
     */
    public static MenuTreeNode buildSpecialQualifications(Context context,
            Property propertyTree) {
        MenuTreeNode menu =
                new MenuTreeNode(context.getString(R.string.Besondere_Qualifikationen), 0);
        // Menu ids are positions starting at 1, because 0 is already taken by the root node.
        int q = 1;

        for (Property prop : propertyTree.getProperties()) {
            String text = stripQualificationPrefix(context, prop.getText());
            menu.addChild(new MenuTreeNode(text, q++));
        }

        return menu;
    }

    /**
     * Returns the available qualifications as menu based on the given {@link Property}
     * tree and the selected qualification group in the menu.
     * @param context      the current context
     * @param propertyTree the {@link Property} tree
     * @param tourProperty the selected property ids
     * @param quali        the qualification group
     * @return the {@link MenuTreeNode}
     */
    public static MenuTreeNode buildQualificationMenu(Context context, Property propertyTree,
            ArrayList<Integer> tourProperty, MenuTreeNode quali) {
        MenuTreeNode menu =
                new MenuTreeNode(context.getString(R.string.Besondere_Qualifikationen), 0);
        int g = 1;

        for (Property qualifications : propertyTree.getProperties()) {
            String text = stripQualificationPrefix(context, qualifications.getText());

            // The selected group is matched by its stripped title, so this has to apply the same
            // stripping as buildSpecialQualifications or nothing matches.
            if (StringUtils.isEqual(text, quali.getTitle())) {
                for (Property group : qualifications.getProperties()) {
                    // Group ids count on across all matching qualifications, starting at 1; tag
                    // nodes use the real property ids instead.
                    MenuTreeNode groupNode = new MenuTreeNode(group.getText(), g++);

                    for (Property tag : group.getProperties()) {
                        MenuTreeNode tagMenuNode = new MenuTreeNode(tag.getText(), tag.getId());
                        tagMenuNode.setCheckable(true);

                        // A null selection leaves every tag unchecked instead of failing.
                        if (tourProperty != null) {
                            tagMenuNode.setChecked(tourProperty.contains(tag.getId()));
                        }

                        groupNode.addChild(tagMenuNode);
                    }

                    menu.addChild(groupNode);
                }
            }
        }

        return menu;
    }

    /**
     * Tags missing from the tree are skipped, so the result can be shorter than the input and
     * keeps the input order.
     */
    public static ArrayList<Property> findPropertiesByTags(Property propertyTree, ArrayList<String> tags) {
        ArrayList<Property> myProperties = new ArrayList<>();
        for (String tag : tags) {
            Property property = propertyTree.findByTag(tag);
            if (property != null) {
                myProperties.add(property);
            }
        }
        return myProperties;
    }

    public static MenuTreeNode buildTagMenu(Context context, Property propertyTree, List<String> propTags) {
        MenuTreeNode menu = new MenuTreeNode(context.getString(R.string.Auswaehlen), "0");
        // A null tree yields just the root node, with no children.
        if (propertyTree != null) {
            for (Property group : propertyTree.getProperties()) {
                MenuTreeNode groupMenu = new MenuTreeNode(group.getText(), group.getTag());
                for (Property tag : group.getProperties()) {
                    MenuTreeNode tagMenu = new MenuTreeNode(tag.getText(), tag.getTag());
                    tagMenu.setCheckable(true);
                    if (propTags != null) {
                        tagMenu.setChecked(propTags.contains(tag.getTag()));
                    }
                    groupMenu.addChild(tagMenu);
                }
                menu.addChild(groupMenu);
            }
        }
        return menu;
    }

    /**
     * Returns the difficulties as menu based on the given {@link Property} tree.
     * @param context       the current context
     * @param propertyTree  the {@link Property} tree
     * @param difficultyIds the ids of the selected difficulties (example: {1001, 1002})
     * @return the {@link MenuTreeNode}
     */
    public static MenuTreeNode buildDifficultyMenu(Context context, Property propertyTree,
            ArrayList<Integer> difficultyIds) {
        MenuTreeNode menu = new MenuTreeNode(context.getString(R.string.Schwierigkeit), "0");

        if (propertyTree != null) {
            for (Property part : propertyTree.getProperties()) {
                MenuTreeNode partMenu = new MenuTreeNode(part.getText(), part.getId());
                // Every part gets a "no specification" entry with id -1 as its first child, so the
                // user can clear that part.
                MenuTreeNode noSpecificationMenu =
                        new MenuTreeNode(context.getString(R.string.Keine_Angabe), -1);
                noSpecificationMenu.setCheckable(true);
                partMenu.addChild(noSpecificationMenu);

                for (Property difficultyProperty : part.getProperties()) {
                    MenuTreeNode difficultyMenu =
                            new MenuTreeNode(difficultyProperty.getText(), difficultyProperty.getId());
                    difficultyMenu.setCheckable(true);

                    if (difficultyIds != null) {
                        difficultyMenu.setChecked(difficultyIds.contains(difficultyProperty.getId()));
                    }

                    partMenu.addChild(difficultyMenu);
                }

                // Runs after all children are added so that "no specification" is only checked
                // when no real difficulty of this part is selected.
                if (partMenu.getSelectedChild() == null) {
                    noSpecificationMenu.setChecked(true);
                }

                menu.addChild(partMenu);
            }
        }

        return menu;
    }

    /**
     * Returns the given {@link ArrayList} of {@link Difficulty} ids as {@link Difficulties} object
     * with the help of the given {@link Property} tree to make sure the {@link Difficulty}
     * ids exists in the current structure.
     * @param propertyTree  the {@link Property}
     * @param difficultyIds the given {@link Difficulty} ids
     * @return the {@link Difficulties} object
     */
    public static Difficulties toDifficulties(Property propertyTree,
                                              ArrayList<Integer> difficultyIds) {
        ArrayList<Difficulty> difficulties = new ArrayList<>();

        // Ids not present in the tree are dropped; a null difficultyIds list throws here.
        for (Integer difficultyId : difficultyIds) {
            // Unboxing throws on a null entry in the list.
            int id = difficultyId;
            Property property = propertyTree.findById(id);
            if (property != null) {
                difficulties.add(new Difficulty(id));
            }
        }

        return new Difficulties(difficulties);
    }

}

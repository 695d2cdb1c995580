package de.mirorix.tourplanner;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.images.RoutingRequest;
import com.outdooractive.framework.menu.MenuTreeNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains a collection of all supported {@link Activity2}s grouped in their respective categories.
 */
public class ActivityTree implements Parcelable {

    private List<ActivityGroup> activityGroups;
    private List<Activity2> activities;

    public ActivityTree() {
        activityGroups = new ArrayList<>();
        activities = new ArrayList<>();
    }

    /**
     * Reads the lists in the same order writeToParcel writes them; changing either order breaks
     * restoring the tree.
     */
    private ActivityTree(Parcel in) {
        activityGroups = new ArrayList<ActivityGroup>();
        // Groups and activities are stored separately, so after unparcelling the flat list no
        // longer shares instances with the groups.
        in.readList(activityGroups, getClass().getClassLoader());

        activities = new ArrayList<>();
        in.readList(activities, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(activityGroups);
        dest.writeList(activities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActivityTree> CREATOR = new Creator<ActivityTree>() {
        public ActivityTree createFromParcel(Parcel in) {
            return new ActivityTree(in);
        }

        public ActivityTree[] newArray(int size) {
            return new ActivityTree[size];
        }
    };

    /**
     * Returns the count of supported {@link Activity2}s.
     * @return the total count
     */
    public int getActivityCount() {
        return activities.size();
    }

    /**
     * Returns all the supported {@link Activity2}s.
     * @return the {@link Activity2}s as list
     */
    public List<Activity2> getActivities() {
        // Returns the live list, so changes made by the caller show up in this tree.
        return activities;
    }

    /**
     * Returns the first {@link Activity2} on list.
     * @return the first {@link Activity2}
     */
    public Activity2 getFirstActivity() {
        // Throws on an empty tree; trees from ActivityTreeProvider always hold at least one
        // activity.
        return getActivities().get(0);
    }

    /**
     * Returns the {@link Activity2}s as {@link MenuTreeNode} tree.
     * @return the {@link MenuTreeNode}
     */
    public MenuTreeNode buildMenu(String title, Set<String> selectedActivities) {
        MenuTreeNode menu = new MenuTreeNode(title, "0");

        for (ActivityGroup activityGroup : getGroups()) {
            // Group nodes all share id "0" because only the activity items are selectable.
            MenuTreeNode activityMenu = new MenuTreeNode(activityGroup.getTitle(), "0");

            for (Activity2 activity : activityGroup.getActivities()) {
                MenuTreeNode item = new MenuTreeNode(activity.getTitle(), activity.getId());
                item.setCheckable(true);
                item.setChecked((selectedActivities != null)
                        && selectedActivities.contains(activity.getId()));
                item.setTag(activity.getTag());
                activityMenu.addChild(item);
            }

            menu.addChild(activityMenu);
        }

        return menu;
    }

    /**
     * Returns the {@link Activity2}s as {@link MenuTreeNode} tree.
     * @return the {@link MenuTreeNode}
     */
    public MenuTreeNode buildMenu(Set<String> selectedActivities) {
        return buildMenu(MyApplication.getStringById(R.string.Aktivitaet_waehlen),
                selectedActivities);
    }

    /**
     * Returns the {@link Activity2}s as {@link MenuTreeNode} tree.
     * @return the {@link MenuTreeNode}
     */
    public MenuTreeNode buildMenu(RoutingRequest routingRequest) {
        Set<String> selectedActivities = new HashSet<>();

        if ((routingRequest != null) && (routingRequest.getKey() != null)) {
            selectedActivities.add(routingRequest.getKey());
        }

        return buildMenu(selectedActivities);
    }

    /**
     * Returns the {@link Activity2}s as {@link MenuTreeNode} tree.
     * @return the {@link MenuTreeNode}
     */
    public MenuTreeNode buildDefaultMenu() {
        return buildMenu(new HashSet<String>());
    }

    /**
     * Returns the {@link Activity2}s as {@link MenuItem2}.
     * @return the {@link MenuItem2}
     */
    public MenuItem2 buildMenuItem(String title) {
        MenuItem2 menu = new MenuItem2(title, "submenu://" + getActivityCount(), null);

        for (Activity2 activity : getActivities()) {
            menu.addChild(new MenuItem2(activity.getTitle(),
                    "menu://tourPlannerAToB/".concat(activity.getId()),
                    activity.getTag()));
        }

        return menu;
    }

    /**
     * Returns the {@link ActivityGroup}s as list.
     * @return the {@link ActivityGroup}s
     */
    public List<ActivityGroup> getGroups() {
        return activityGroups;
    }

    /**
     * Adds the {@link ActivityGroup} object as new activity group element to the current
     * {@link ActivityTree}.
     * @param activityGroup the {@link ActivityGroup} object
     */
    public void addGroup(ActivityGroup activityGroup) {
        // Both lists must be updated together; changing a group after adding it does not update
        // the flat list.
        activityGroups.add(activityGroup);
        activities.addAll(activityGroup.getActivities());
    }

    /**
     * Returns the given {@link Activity2} tag as {@link Activity2} object but returns
     * a default one if none is found for the given tag.
     * @param activityId the {@link Activity2} tag
     * @return the {@link Activity2} object
     */
    public Activity2 findByTitleOrDefault(String activityId) {
        Activity2 activity = findByTitle(activityId);
        if (activity == null) {
            return getDefaultActivity();
        }
        return activity;
    }

    /**
     * Returns the given {@link Activity2} id as {@link Activity2} object but returns
     * a default one if none is found for the given id.
     * @param activityId the {@link Activity2} id
     * @return the {@link Activity2} object
     */
    public Activity2 findByIdOrDefault(String activityId) {
        Activity2 activity = findById(activityId);
        if (activity == null) {
            return getDefaultActivity();
        }
        return activity;
    }

    /**
     * Returns the given {@link Activity2} id as {@link Activity2} object.
     * @param id the {@link Activity2} id
     * @return and if none is found for the given id then it is null
     */
    public Activity2 findById(String id) {
        for (Activity2 activity : getActivities()) {
            // A null id never matches here, so the default activity is used.
            if (activity.getId().equals(id)) {
                return activity;
            }
        }

        return null;
    }

    /**
     * Returns the given {@link Activity2} tag as {@link Activity2} object.
     * @param tag the {@link Activity2} tag
     * @return and if none is found for the given tag then it is null
     */
    private Activity2 findByTitle(String tag) {
        for (Activity2 activity : getActivities()) {
            if (activity.getTag().equals(tag)) {
                return activity;
            }
        }

        return null;
    }

    /**
     * Returns the default {@link Activity2} object from this {@link ActivityTree}.
     * @return the {@link Activity2} object
     */
    private Activity2 getDefaultActivity() {
        // A stored id that isn't in this tree falls back to the first activity, which throws on an
        // empty tree.
        String id = AppSettings.getInstance().getDefaultActivityId();

        Activity2 activity = findById(id);
        if (activity == null) {
            activity = getActivities().get(0);
        }

        return activity;
    }

}

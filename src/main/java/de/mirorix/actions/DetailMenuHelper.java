/*
 * Drives the options menu of a tour or POI detail screen in two steps. configureDetailMenu shows,
 * hides, titles and checks the fixed items, and adds one checkable entry per basket under the memo
 * submenu. handleMenuItemClick sends a clicked item to the matching launcher or helper. Both
 * methods get the basket manager from the activity, so the checked state set during configuration
 * matches the membership that a click later toggles. Clicks that match no fixed id fall to a
 * default branch, which treats an item with a menu tree as a basket toggle and then asks the
 * activity to rebuild its options menu.
 */
package de.mirorix.actions;

import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.navigation.DetailNavigator;
import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.BasketItem;
import de.mirorix.api.BasketManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.community.ConditionActivity;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.routeguidance.RouteGuidanceLauncher;
import de.mirorix.routing.TourLauncher;
import de.mirorix.saveoffline.SaveOfflineLauncher;
import de.mirorix.share.ShareUtils;
import de.mirorix.tracking.TrackingHelper;

public abstract class DetailMenuHelper {

  /**
   * Configure the detail menu.
   */
  public static void configureDetailMenu(final BaseActivity activity,
      final DetailedTourOrPoi tourOrPoi, final Menu menu) {
    // An empty menu or a missing object leaves the menu untouched. Every findItem call below
    // expects its item to be present in the menu.
    if (menu.size() <= 0 || tourOrPoi == null) {
      return;
    }

    // menu "Anfahrt planen" is only visible if the POI has a Geolocation
    menu.findItem(R.id.details_menu_anfahrt_planen).setVisible(PoiActions.hasGeolocation(tourOrPoi));

    // Kept in a variable so that a tour can be retitled to navigate to its start point. A POI
    // keeps the title from the layout.
    final MenuItem mi_navigateTo =
        menu.findItem(R.id.details_menu_hierher_navigieren).setVisible(PoiActions.canNavigate(tourOrPoi));
    if (tourOrPoi.isTour()) {
      mi_navigateTo.setTitle(R.string.Zum_Startpunkt_navigieren);
    }

    // start turn-by-turn-navigation
    menu.findItem(R.id.details_menu_navigation_starten).setVisible(RouteGuidanceLauncher.canNavigate(activity, tourOrPoi));

    final BasketManager bm = BasketHelper.getBasketManager(activity);

    // Computed once because it controls both the memo item and every basket entry added below.
    final boolean plannable = PoiActions.isPlannable(activity, tourOrPoi);

    // The memo item's intent carries the memos basket id under "menu_tree", the same extra key the
    // per-basket entries use.
    final Intent memos = new Intent();
    memos.putExtra("menu_tree", BasketType.MEMOS.getId());
    menu.findItem(R.id.details_menu_zum_merkzettel_hinzufuegen).setVisible(plannable)
        .setTitle(R.string.Zum_Merkzettel_hinzufuegen)
        .setChecked(bm.isInBasket(tourOrPoi, BasketType.MEMOS.getId()))
        .setIntent(memos);

    final MenuItem memoMenu = menu.findItem(R.id.details_menu_memo);
    final SubMenu subMenu = memoMenu.getSubMenu();
    // Entries are matched to baskets by title. Calling this again on the same menu therefore
    // updates the entries already there instead of adding new ones.
    for (final BasketItem item : bm.getBaskets()) {
      MenuItem menuItem = null;
      for (int i = 0; i < subMenu.size(); i++) {
        if (subMenu.getItem(i).getTitle().equals(item.getName())) {
          menuItem = subMenu.getItem(i);
          break;
        }
      }
      if (menuItem == null) {
        final Intent intent = new Intent();
        intent.putExtra("menu_tree", item.getId());
        // A new entry gets item id 0 and order 0 in the memo item's group. It is checkable so its
        // check mark can show basket membership.
        menuItem =
            subMenu.add(memoMenu.getGroupId(), 0, 0, item.getName()).setCheckable(true)
                .setIntent(intent);
      }
      // Runs for both found and newly added entries, so the check mark follows the basket's
      // current contents on every call.
      menuItem.setChecked(bm.isInBasket(tourOrPoi, item.getId())).setVisible(plannable);
    }
    // "Offline speichern"
    menu.findItem(R.id.details_menu_offline_speichern).setVisible(
        SaveOfflineLauncher.canSaveOffline(activity, tourOrPoi));
    // anrufen
    menu.findItem(R.id.details_menu_anrufen).setVisible(PoiActions.hasPhone(tourOrPoi));
    // E-Mail senden
    menu.findItem(R.id.details_menu_email_schreiben).setVisible(PoiActions.hasEmail(tourOrPoi));
    // Läd die Kontakt-Info in die Kontakte
    menu.findItem(R.id.details_menu_zum_adressbuch_hinzufuegen).setVisible(
        PoiActions.hasContactInfo(tourOrPoi));

    menu.findItem(R.id.details_menu_edit_tour).setVisible(TourLauncher.canEditTour(activity, tourOrPoi));

    // Both planning entries are hidden for every object, whatever its type.
    menu.findItem(R.id.details_menu_start_planning_with_start).setVisible(false);

    menu.findItem(R.id.details_menu_start_planning_with_target).setVisible(false);

    // SOCIAL
    menu.findItem(R.id.details_menu_per_email_verschicken).setVisible(ShareUtils.isNavigable(tourOrPoi));

    // Tracking
    menu.findItem(R.id.details_menu_als_vorlage_verwenden).setVisible(
        TrackingHelper.isTrackable(tourOrPoi));

    menu.findItem(R.id.details_menu_mit_freunden_teilen).setVisible(
        ShareUtils.canShareOnline(tourOrPoi));

    // Needs both the app-wide setting and support on the object itself.
    menu.findItem(R.id.details_menu_aktuelle_bedingung_anlegen).setVisible(
        AppConfig2.canCreateCurrentConditions() && tourOrPoi.supportsConditions());

    menu.findItem(R.id.details_menu_export).setVisible(ShareUtils.isTour(tourOrPoi));
    menu.findItem(R.id.details_menu_export_gpx).setVisible(ShareUtils.canDownloadGpx(tourOrPoi));
  }

  /**
   * Handle menu tree click.
   *
   * @param activity The current BaseActivity.
   * @param tourOrPoi The current DetailedTourOrPoi.
   * @param item The MenuTreeNode of the clicked item.
   * @return Always 0.
   */
  public static int handleMenuItemClick(final BaseActivity activity,
      final DetailedTourOrPoi tourOrPoi, final MenuTreeNode item) {
    final BasketManager bm = BasketHelper.getBasketManager(activity);
    // Dispatches on the clicked node's item id. Only ids not listed here reach the basket logic in
    // the default branch.
    switch (item.getItemId()) {

      case R.id.details_menu_export:
        // A Handler created here posts to the calling thread's looper. The PDF share therefore
        // runs after the current click handling returns, not inside it.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            ShareUtils.sharePdf(activity, tourOrPoi);
          }
        });
        break;
      case R.id.details_menu_export_gpx:
        final Handler handlergpx = new Handler();
        handlergpx.post(new Runnable() {
          @Override
          public void run() {
            ShareUtils.shareGpx(activity, tourOrPoi);
          }
        });
        break;
      // "Aktuelle Bedingung anlegen"
      case R.id.details_menu_aktuelle_bedingung_anlegen:
        // Opens the condition editor for this object's id. Request code 432 lets the activity
        // recognise the result when it comes back.
        final Intent cAdd = new Intent(activity, ConditionActivity.class);
        cAdd.putExtra("RELATED_OBJECT", tourOrPoi.getId());
        activity.startActivityForResult(cAdd, 432);
        break;
      case R.id.details_menu_anfahrt_planen:
        PoiActions.navigateWithLocation(activity, tourOrPoi);
        break;
      case R.id.details_menu_hierher_navigieren:
        PoiActions.navigateTo(activity, tourOrPoi);
        break;
      case R.id.details_menu_navigation_starten:
        RouteGuidanceLauncher.startNavigation(activity, tourOrPoi);
        break;
      // "Tour bearbeiten"
      case R.id.details_menu_edit_tour:
        TourLauncher.openEditTour(activity, tourOrPoi);
        break;
      // "Als Vorlage verwenden"
      case R.id.details_menu_als_vorlage_verwenden:
        TrackingHelper.startTrackingWithGeometry(activity, tourOrPoi);
        break;
      case R.id.details_menu_anrufen:
        PoiActions.dialPhone(activity, tourOrPoi);
        break;
      case R.id.details_menu_email_schreiben:
        PoiActions.sendEmail(activity, tourOrPoi);
        break;
      case R.id.details_menu_zum_adressbuch_hinzufuegen:
        PoiActions.addToContacts(activity, tourOrPoi);
        break;
      // "Offline speichern"
      case R.id.details_menu_offline_speichern:
        final Handler osHandler = new Handler();
        osHandler.post(new Runnable() {
          @Override
          public void run() {
            // Only the activity and a flag are passed here. The object shown is not handed to
            // saveOffline.
            SaveOfflineLauncher.saveOffline(activity, true);
          }
        });
        break;

      // "Mit Freunden teilen"
      case R.id.details_menu_mit_freunden_teilen:
        final Handler shareHandler = new Handler();
        shareHandler.post(new Runnable() {
          @Override
          public void run() {
            ShareUtils.share(activity, tourOrPoi);
          }
        });
        break;

      // "Per E-Mail verschicken"
      case R.id.details_menu_per_email_verschicken:
        ShareUtils.shareByMail(activity, tourOrPoi);
        break;

      // If the node carries a menu tree, it is treated as a basket entry. A checked entry means
      // the object is already in that basket, so the click removes it; otherwise the click adds
      // it. Listeners are notified only when the basket manager reports a change.
      default:
        if (item.getMenuTree() != null) {
          if (item.isChecked()) {
            if (bm.removeFromBasket(tourOrPoi, item.getMenuTree())) {
              DetailNavigator.notifyBasketChanged(activity);
            }
          } else {
            if (bm.addToBasket(tourOrPoi, item.getMenuTree())) {
              DetailNavigator.notifyBasketChanged(activity);
            }
          }
          // The menu is invalidated even when the basket did not change, so the check marks are
          // rebuilt from the basket manager.
          activity.supportInvalidateOptionsMenu();
        }
        break;
    }
    return 0;
  }

}

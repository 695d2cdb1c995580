/*
 * Shows avalanche regions in a recycler list inside a pull-to-refresh layout, sorted by the
 * comparator of the tab's sort order. A pull to refresh is passed to the host activity, which
 * reloads and calls setRegions again. Clicking a region with details opens a warning screen for
 * that region's id, and any other region shows a toast.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.outdooractive.framework.util.StringUtils;

import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.adapter.AvalancheRegionAdapter;
import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.SwipeRefreshFactory;
import de.mirorix.objects.AvalancheReport;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvalancheRegionListFragment
    extends RecyclerFragment<AvalancheReport.AvalancheRegion>
    implements SwipeRefreshLayout.OnRefreshListener {

  private AvalancheListListener listener;
  private SwipeRefreshLayout swipeRefresh;

  private boolean refreshEnabled;
  private TourListView.SortOrder tabType;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no arguments the TEMPORARY order is used. If arguments exist but lack the key,
    // valueOf(null) throws a NullPointerException, and an unknown name throws an
    // IllegalArgumentException.
    tabType = TourListView.SortOrder.valueOf(getArguments() != null
        ? getArguments().getString("IDetailListFragment-tabType")
        : TourListView.SortOrder.TEMPORARY.name());
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View recyclerView = super.onCreateView(inflater, container, savedInstanceState);

    // Each new view starts with refresh enabled, whatever an earlier setRefreshEnabled call set.
    refreshEnabled = true;
    // The wrapping layout holding the recycler view is what this fragment returns as its root
    // view.
    swipeRefresh = SwipeRefreshFactory.wrap(recyclerView, container, this);
    swipeRefresh.setEnabled(refreshEnabled);
    swipeRefresh.setOnRefreshListener(this);
    return swipeRefresh;
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      listener = (AvalancheListListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement IAvalancheReportListFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
  }

  /**
   * When the view does not exist yet, the value is only stored.
   */
  public void setRefreshEnabled(boolean b2) {
    refreshEnabled = b2;
    if (swipeRefresh != null) {
      swipeRefresh.setEnabled(refreshEnabled);
    }
  }

  /**
   * Sorts the given list in place, so the caller's list is reordered as well; a sort order without
   * a comparator keeps the order given.
   */
  public void setRegions(List<AvalancheReport.AvalancheRegion> regions) {
    Comparator<AvalancheReport.AvalancheRegion> c;
    c = tabType.getAvalancheComparator();
    if (c != null) {
      try {
        Collections.sort(regions, c);
      } catch (IllegalArgumentException e) {
        String message = e.getMessage();
        if (message == null) {
          message = "Error occurred while sorting! ";
        }
        throw new IllegalArgumentException(
            message + "Type of tab: " + tabType.name());
      }
    }
    setItems(regions);
  }

  @Override
  public void onItemClick(AvalancheReport.AvalancheRegion clicked) {
    super.onItemClick(clicked);
    // Both details and a non-empty id are required; the warning screen gets the fragment class
    // name, a title and an array holding just this one region id.
    if (clicked.hasDetails() && StringUtils.isNotEmpty(clicked.getId())) {
      Intent intent = new Intent(getContext(), FragmentDisplayActivity.class);
      intent.putExtra("fragment_class",
          AvalancheWarningFragment.class.getName());
      intent.putExtra("actionbar_title",
          getContext().getString(R.string.Lawinenlagebericht));
      intent.putExtra("key_avalanche_regions",
          new String[]{clicked.getId()});
      startActivity(intent);
    } else {
      Toast.makeText(getContext(),
          R.string.Fuer_diese_Region_liegt_kein_gültiger_Bericht_vor,
          Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  public void onRefresh() {
    // The spinner is stopped at once, because the actual reload is left to the host activity.
    swipeRefresh.setRefreshing(false);
    if (listener != null) {
      listener.requestRefresh();
    }
  }

  @Override
  protected BaseFavoriteAdapter<AvalancheReport.AvalancheRegion> createAdapter(Context context) {
    return new AvalancheRegionAdapter(context);
  }

  public interface AvalancheListListener {
    void requestRefresh();
  }
}

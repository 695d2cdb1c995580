package de.mirorix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.template.DetailPresenter;

/**
 * A details tab that shows its object as a web page: the subclass picks the
 * {@link DetailPresenter} for the object, which fills the page. The root view is a
 * {@link FrameLayout} holding the web view, so subclasses may lay views over it.
 */
public abstract class BaseDetailFragment extends BaseFragment
{
    private WebView webView;
    @SuppressWarnings("rawtypes")
    private DetailPresenter presenter;
    private DetailedTourOrPoi poi;

    /** The presenter for the given object; null if it cannot be shown. */
    @SuppressWarnings("rawtypes")
    protected abstract DetailPresenter createPresenter(Object argument);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = new FrameLayout(getActivity());
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A presenter attached before the view existed shows its object now.
        if (presenter != null)
        {
            load();
        }
    }

    @Override
    public void onDestroyView()
    {
        webView = null;
        super.onDestroyView();
    }

    public boolean hasPresenter()
    {
        return presenter != null;
    }

    /** Creates the presenter for the object and shows the object with it. */
    public void attachPresenter(DetailedTourOrPoi poi)
    {
        this.poi = poi;
        this.presenter = createPresenter(poi);
        load();
    }

    /** Shows the object with the current presenter, or attaches one if there is none yet. */
    public void loadPoi(DetailedTourOrPoi poi)
    {
        if (presenter == null)
        {
            attachPresenter(poi);
        }
        else
        {
            this.poi = poi;
            load();
        }
    }

    public DetailedTourOrPoi getPoi()
    {
        return poi;
    }

    @SuppressWarnings("unchecked")
    private void load()
    {
        if (presenter != null && webView != null && poi != null)
        {
            presenter.loadInto(poi, webView);
        }
    }
}

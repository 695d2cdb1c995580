/*
 * Shows one image, loaded from a URL, as a full-screen page whose position in a pager is fixed
 * when the fragment is created. newInstance packs the URL and position into the argument bundle
 * and onCreate reads them back. onCreateView builds the image view; onActivityCreated then
 * registers the fragment with the hosting GalleryActivity for scroll events and starts loading the
 * image. onDestroy cancels any pending load and drops the drawable. The host must be a
 * GalleryActivity, because both the click handler and the registration cast the activity to that
 * type.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.mirorix.activities.GalleryActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.ImageLoader;

public class FullscreenImageFragment extends Fragment implements GalleryActivity.PageScrollListener {

    /***********************************************************************************************
     *
     * Fields
     *
     **********************************************************************************************/

    private String imageUrl;
    private int position;

    private ImageView imageView;


    /***********************************************************************************************
     *
     * Lifecycle
     *
     **********************************************************************************************/

    public FullscreenImageFragment() {
        // Required empty public constructor
    }

    /**
     * The URL and position travel in the arguments bundle rather than in constructor parameters,
     * so Android hands them back to onCreate when it recreates the fragment through the empty
     * constructor.
     */
    public static FullscreenImageFragment newInstance(String imageUrl, int positionInPager) {
        FullscreenImageFragment fragment = new FullscreenImageFragment();
        Bundle args = new Bundle();
        args.putString("imageurl-key", imageUrl);
        args.putInt("positioninpager-key", positionInPager);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.imageUrl = getArguments().getString("imageurl-key");
            // A missing position falls back to -1, so the filter in onScrollStateChange then only
            // passes events whose id is -1.
            this.position = getArguments().getInt("positioninpager-key", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fullscreen_fragment, container, false);

        this.imageView = (ImageView) view.findViewById(R.id.galleryImageViewFull);
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryActivity activity = (GalleryActivity) getActivity();
                activity.onLayerChanged();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GalleryActivity activity = (GalleryActivity) getActivity();
        activity.addPageScrollListener(this);

        // Loading starts here, after onCreateView has assigned imageView, so the target view
        // already exists.
        ImageLoader.displayImage(getContext(), imageUrl, imageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // imageView is still null if the view was never created, and then there is no load to
        // cancel.
        if (imageView != null) {
            ImageLoader.cancelDisplay(getContext(), imageView);
            imageView.setImageDrawable(null);
        }
    }


    @Override
    public void onScrollStateChange(int viewId, int scrollState) {
        // Each event carries the pager position it concerns, and events for other pages return at
        // once.
        if (viewId != this.position) {
            return;
        }

        switch (scrollState) {
            default:
                break;
        }
    }
}

/*
 * Shows the gallery images of a tour or point of interest as a grid of square thumbnails and opens
 * a full-screen viewer when one is tapped. The hosting DetailsTabActivity supplies the data:
 * onResume hands it to showPoi when its image count differs from the adapter's, and showPoi copies
 * the image list into the private GalleryAdapter. After the grid has been laid out, a layout
 * listener works out how many columns fit and gives the resulting square cell size to the adapter,
 * which applies it to the thumbnail views it returns. The tap handler passes the adapter's id and
 * description arrays, together with the tapped position, to GalleryIntents.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.image.GalleryIntents;
import de.mirorix.image.ImageLoader;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements IDetailsFragment {


    /***********************************************************************************************
     *
     * Fields
     *
     **********************************************************************************************/

    private int thumbnailSize;
    private int thumbnailSpacing;

    /**
     * Title of the last item passed to showPoi; it stays null until then and is passed to the
     * viewer intent.
     */
    private String tourTitle;

    private GalleryAdapter adapter;


    /***********************************************************************************************
     *
     * Lifecycle
     *
     **********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        this.thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        // The adapter is created in onCreate rather than onCreateView, so its image list is kept
        // when only the view is torn down and rebuilt while the fragment lives.
        this.adapter = new GalleryAdapter(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        final GridView gridView = (GridView) view.findViewById(R.id.galleryGridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent viewIntent = GalleryIntents.createIntent(getActivity(), R.string.Galerie, tourTitle, adapter.getImageIds(), adapter.getImageDescriptions(), position, false);
                startActivity(viewIntent);
            }
        });

        // The listener runs on every layout pass, but the column-count check means the sizes are
        // computed once. After the first pass with a usable width the count is non-zero, and later
        // passes skip the computation.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (adapter.getColumnCount() == 0) {
                    // Example: a 1080 px grid with 200 px thumbnails and 10 px spacing gives 1080
                    // / 210 = 5 columns by integer division. Each column is then 1080 / 5 - 10 =
                    // 206 px, which becomes the item height so cells are square. A width smaller
                    // than one thumbnail plus spacing, including 0 before layout, gives 0 columns,
                    // and a later pass tries again.
                    final int numColumns = (int) Math.floor(gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
                    if (numColumns > 0) {
                        final int columnWidth = (gridView.getWidth() / numColumns) - thumbnailSpacing;
                        adapter.setColumnCount(numColumns);
                        adapter.setItemHeight(columnWidth);
                    }
                }
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        DetailsTabActivity activity = (DetailsTabActivity) getActivity();

        // Comparing sizes avoids resetting the adapter, and reloading every thumbnail, on each
        // resume when nothing has changed. A list whose content changed but whose size did not is
        // not picked up here.
        if (activity.getDetailedData() != null && activity.getDetailedData().hasGalleryImages() && activity.getDetailedData().getGalleryImages().size() != adapter.getCount()) {
            showPoi(activity.getDetailedData());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /***********************************************************************************************
     *
     * public methods
     *
     **********************************************************************************************/

    @Override
    public void showPoi(DetailedTourOrPoi poi) {
        // A null item leaves the previous title and images in place.
        if (poi != null) {
            tourTitle = poi.getTitle();
            adapter.setImages(poi.getGalleryImages());
        }
    }


    @Override
    public void clearPoi(DetailedTourOrPoi poi) {
    }


    /***********************************************************************************************
     *
     * supporting classes
     *
     **********************************************************************************************/

    private class GalleryAdapter extends BaseAdapter {
        private final Context context;
        private List<Images.Image> images;
        /**
         * One params object is shared by every thumbnail view; it is replaced, not changed,
         * whenever the item height changes.
         */
        private AbsListView.LayoutParams layoutParams;
        private int itemHeight = 0;
        /**
         * Zero means the grid width has not been measured yet, and the layout listener in
         * onCreateView keys off this value.
         */
        private int columnCount = 0;

        public GalleryAdapter(Context context) {
            this.context = context;
            this.layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.images = new ArrayList<>();
        }

        /**
         * The images are copied into the adapter's own list, so later changes to the caller's list
         * do not reach the grid until setImages runs again.
         */
        public void setImages(List<Images.Image> images) {
            this.images.clear();
            this.images.addAll(images);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return images.size();
        }


        @Override
        public Object getItem(int position) {
            return images.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Images.Image currentImage = images.get(position);

            ImageView imageView;

            // New views get crop scaling and a gray background; recycled views already carry both
            // settings.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_light_gray));
                imageView.setLayoutParams(layoutParams);
            } else {
                imageView = (ImageView) convertView;
            }

            // A recycled view can still hold the params from before setItemHeight ran, so they are
            // swapped for the current shared params.
            if (imageView.getLayoutParams().height != itemHeight) {
                imageView.setLayoutParams(layoutParams);
            }

            // Ids that name a local file are loaded directly. Any other id is turned by
            // ImageUrlBuilder into a square gallery thumbnail URL. Both branches pass the same
            // default drawable.
            if (FileNameUtil.isLocalFileName(currentImage.getId())) {
                ImageLoader.displayImageSquare(getContext(), currentImage.getId(), imageView, R.drawable.default_image);
            } else {
                ImageUrlBuilder imageUrl = new ImageUrlBuilder(ImageUrlBuilder.ImageType.THUMB_SQUARE_GALLERY, currentImage.getId());
                ImageLoader.displayImageSquare(getContext(), imageUrl.getUrl(), imageView, R.drawable.default_image);
            }

            return imageView;
        }

        public void setItemHeight(int height) {
            // Skipping an unchanged height avoids a redundant notifyDataSetChanged and the redraw
            // it causes.
            if (height == itemHeight) {
                return;
            }
            itemHeight = height;
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        public int getColumnCount() {
            return columnCount;
        }

        /**
         * The arrays are built fresh on each call in adapter order, so index i matches the grid
         * position handed to the viewer intent; the same holds for getImageDescriptions.
         */
        public String[] getImageIds() {
            String[] images = new String[this.images.size()];
            for (int i = 0; i < images.length; i++) {
                images[i] = this.images.get(i).getId();
            }
            return images;
        }

        public String[] getImageDescriptions() {
            String[] images = new String[this.images.size()];
            for (int i = 0; i < images.length; i++) {
                images[i] = this.images.get(i).getDescription();
            }
            return images;
        }
    }

}

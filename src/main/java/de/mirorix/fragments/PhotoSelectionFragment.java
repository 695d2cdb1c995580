/*
 * Lets the user build a list of images by taking a picture or picking one from the gallery, and
 * then edit or remove entries, keeping the list in a ShortcomingsImages held by the fragment. A
 * gallery pick goes to loadImageFromUri, which starts ImageLoader in the background;
 * onLoadFinished stores the result in newImage, and saveNewImage either hands it to the listener
 * or asks for a title, whose result commits it into the list. Edits come back from
 * EditImageActivity and update, re-rank or remove entries. The listener is told through
 * onImagesUpdated after each such change. newImage and images are both kept across recreation
 * through the saved instance state.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;

import de.mirorix.activities.EditImageActivity;
import de.mirorix.activities.TitleInputActivity;
import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.TourItemAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppDirectories;
import de.mirorix.application.AppSettings;
import de.mirorix.image.BitmapEncoder;
import de.mirorix.image.GalleryIntents;
import de.mirorix.images.ImageInfo;
import de.mirorix.images.ShortcomingsImages;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.RecyclerViewHeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectionFragment extends RecyclerFragment<ImageInfo>
    implements LoaderManager.LoaderCallbacks<ImageInfo>
{
    // region Private constants
    private static final int LOADER_ID_IMAGE = 1;
    // endregion Private constants

    // region Private fields
    private ShortcomingsImages images;
    /**
     * Image loaded or set but not yet part of images; null when nothing is pending. It is cleared
     * after a commit, after handing it to the listener, or when title input is cancelled.
     */
    private ImageInfo newImage;
    /**
     * Host context when it implements PhotoSelectionListener, set in onAttach and cleared in
     * onDetach; every use checks it for null.
     */
    private PhotoSelectionListener listener;
    // endregion Private fields

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // The base class inflates the layout and creates the recycler view, so this must run
        // before getRecyclerView is used below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();

        // Images from saved state take precedence.
        if (savedInstanceState != null) {
            newImage = savedInstanceState.getParcelable("new_image");
            images = savedInstanceState.getParcelable("images");
        } else {
            newImage = null;
            images = (args != null) ? args.getParcelable("images") : null;
        }

        // Whatever came from state or arguments is wrapped in a new ShortcomingsImages, so images
        // is never null after this point.
        if (images == null) {
            images = new ShortcomingsImages();
        } else {
            images = new ShortcomingsImages(images);
        }

        // Get views.
        ContentView mainView = new ContentView(rootView);

        RecyclerViewHeaderView header =
            (RecyclerViewHeaderView) mainView.findViewById(R.id.photo_selection_recyclerview_header);
        header.attachTo(getRecyclerView());

        ((ListButton) mainView.findViewById(R.id.photo_selection_take_picture_button))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryIntents.takePicture(PhotoSelectionFragment.this);
                }
            });
        ((ListButton) mainView.findViewById(R.id.photo_selection_open_gallery_button))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent galleryIntent = GalleryIntents.createGalleryIntent();
                    // Request code 771 is matched in onActivityResult, which passes the picked Uri
                    // to loadImageFromUri.
                    startActivityForResult(galleryIntent, 771);
                }
            });

        TextView infoView = (TextView) mainView.findViewById(R.id.photo_selection_tips_textview);
        // The showSourceInfo argument defaults to true; when it is false the tips text and the
        // separator line below it are hidden.
        if (shouldShowSourceInfo()) {
            infoView.setText(R.string.Tipps_zu_Bildgroessen_und_Urheberrecht);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.Tipps_zu_Bildgroessen_und_Urheberrecht_URL))));
                }
            });
        } else {
            mainView.findViewById(R.id.photo_selection_horizontal_line_bottom).setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
        }

        int additionalPaddingTop = 0;
        if (args != null) {
            // The argument is given in dp and converted to pixels here; a missing argument or
            // missing arguments leave it at 0.
            additionalPaddingTop = DisplayUtils.dpToPx(getContext(), args.getInt("additional_padding_top", 0));
        }

        // Only a positive value adds top padding to the header and shows the upper separator line.
        if (additionalPaddingTop > 0) {
            header.setPadding(0, additionalPaddingTop, 0, 0);
            mainView.findViewById(R.id.photo_selection_horizontal_line).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photo_selection_fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the host does not implement the interface, listener stays null and saveNewImage
        // falls back to asking for a title.
        if (context instanceof PhotoSelectionListener) {
            listener = (PhotoSelectionListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is pushed on every resume because RecyclerFragment.setItems does nothing while
        // the fragment is not ready, so earlier calls may have had no effect.
        setItems(images.getImages());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A loader with this id only exists if a gallery load survived recreation; initLoader then
        // reconnects to it, so its result still reaches onLoadFinished, and the indicator is shown
        // in restored form.
        Loader<ImageInfo> imageLoader = getLoaderManager().getLoader(LOADER_ID_IMAGE);
        if (imageLoader != null) {
            getLoadingIndicator().showRestored(R.string._Wird_geladen_____, false);
            getLoaderManager().initLoader(LOADER_ID_IMAGE, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("new_image", newImage);
        outState.putParcelable("images", images);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5 is the title input started by saveNewImage. On OK the title is set and the
        // image committed; otherwise the file the loader copied is deleted and the pending image
        // dropped.
        if (requestCode == 5) {
            if (DetailNavigator.isResultOk(resultCode, data)) {
                final String title = data.getStringExtra("title");

                newImage.setTitle(title);
                commitNewImage();
            } else {
                BitmapEncoder.deleteFile(newImage.getLocalUri());
                newImage = null;
            }
        } else {
            if (DetailNavigator.isResultOk(resultCode, data)) {
                if (requestCode == 771) {
                    loadImageFromUri(data.getData());
                } else if (requestCode == 3) {
                    final int imageIndex = data.getIntExtra("imageIndex", -1);
                    if (data.getBooleanExtra("deleteImage", false)) {
                        removeImage(imageIndex);
                    } else {
                        // Example: with primary index 2, editing image 2 with the flag off resets
                        // the primary index to -1, while editing image 1 with the flag on makes 1
                        // the primary.
                        if (data.getBooleanExtra("imageIsPrimary", false)) {
                            images.setPrimaryIndex(imageIndex);
                        } else {
                            if (images.getPrimaryIndex() == imageIndex) {
                                images.setPrimaryIndex(-1);
                            }
                        }

                        final ImageInfo image = data.getParcelableExtra("image");
                        // An index of -1 (missing extra) or one past the end skips the
                        // replacement, but the listener below is still notified.
                        if (imageIndex > -1 && imageIndex < images.size()) {
                            images.setImage(imageIndex, image);
                            setItems(images.getImages());
                        }

                        if (listener != null) {
                            listener.onImagesUpdated(images);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the fragment's own instance, so changes made by the caller change the list this
     * fragment shows and saves.
     */
    public ShortcomingsImages getImages() {
        return images;
    }

    /** The images chosen so far. */
    public ShortcomingsImages getSelectedImages() {
        return getImages();
    }

    /**
     * Adds the image at once, without the loader or the title prompt; a null image changes
     * nothing.
     */
    public void setNewImage(ImageInfo image) {
        newImage = image;
        commitNewImage();
    }

    @Override
    public void onItemClick(ImageInfo image) {
        super.onItemClick(image);

        // The adapter is always filled from images.getImages(), so the adapter position doubles as
        // an index into images; an item not found gives -1.
        final int imageIndex = getItems().indexOf(image);

        final Intent intent = new Intent(getActivity(), EditImageActivity.class);
        intent.putExtra("imageIndex", imageIndex);
        intent.putExtra("image", images.getImage(imageIndex));
        intent.putExtra("imageIsPrimary", imageIndex == images.getPrimaryIndex());
        intent.putExtra("showSourceInfo", shouldShowSourceInfo());
        startActivityForResult(intent, 3);
    }

    @Override
    public void onImageUpdated(ImageInfo element, boolean success) {
    }

    @Override
    protected BaseFavoriteAdapter<ImageInfo> createAdapter(Context context) {
        return new TourItemAdapter(context, shouldShowSourceInfo());
    }

    @Override
    public void onItemRemove(final ImageInfo image) {
        super.onItemRemove(image);

        // The index is taken before the dialog opens, so the callback removes the entry at the
        // position it had when the dialog was shown.
        final int imageIndex = getItems().indexOf(image);

        showDialogWithCallback(ListDialogBuilder.create()
            .setMessage(R.string.Soll_dieses_Bild_entfernt_werden_)
            .setPositiveButton(R.string.yes)
            .setNegativeButton(R.string.no), DialogFactory.create(new ListCallback() {
            @Override
            public boolean onDialogResult(int requestCode, ResultType result, Intent data) {
                if (result == ResultType.POSITIVE) {
                    removeImage(imageIndex);
                }
                return true;
            }
        }));
    }

    private void loadImageFromUri(Uri imageUri) {
        final Bundle args = new Bundle();
        args.putParcelable("image_uri", imageUri);

        // initLoader reuses an existing loader with the same id and ignores new args, which is why
        // onLoadFinished destroys the loader after each result.
        getLoaderManager().initLoader(LOADER_ID_IMAGE, args, this);
        getLoadingIndicator().show(R.string._Wird_geladen_____, false);
    }

    /**
     * Appends the pending image, refreshes the list, clears newImage and notifies the listener;
     * with nothing pending it does nothing.
     */
    private void commitNewImage() {
        if (newImage != null) {
            images.addImage(newImage);
            setItems(images.getImages());

            newImage = null;

            if (listener != null) {
                listener.onImagesUpdated(images);
            }
        }
    }

    private void removeImage(int index) {
        // Out-of-range indexes, including -1 from indexOf, are ignored.
        if (index > -1 && index < images.size()) {
            final ImageInfo image = images.getImage(index);

            final List<ImageInfo> list = new ArrayList<>();
            list.add(image);

            removeImages(list);
        }
    }

    /**
     * The parameter shadows the field: this.images is the fragment's collection, images the
     * entries being removed. The list and listener are updated first; the local files are then
     * deleted through Toaster.runAsync, skipping entries without a local Uri.
     */
    private void removeImages(final List<ImageInfo> images) {
        this.images.removeImages(images);
        setItems(this.images.getImages());

        if (listener != null) {
            listener.onImagesUpdated(this.images);
        }

        Toaster.runAsync(new Runnable() {
            @Override
            public void run() {
                for (ImageInfo image : images) {
                    final Uri imageUri = image.getLocalUri();
                    if (imageUri != null) {
                        BitmapEncoder.deleteFile(imageUri);
                    }
                }
            }
        });
    }

    /**
     * With a listener the host receives the image and newImage is cleared without adding it here;
     * without one, newImage is kept until the non-cancelable title input returns under request 5.
     */
    private void saveNewImage() {
        if (newImage != null) {
            if (listener != null) {
                listener.onImageChosen(newImage);
                newImage = null;
            } else {
                final Intent intent = new Intent(getActivity(), TitleInputActivity.class);
                intent.putExtra("title_id", R.string.Bild_Titel);
                intent.putExtra("cancelable", false);
                intent.putExtra("show_default_title", true);
                startActivityForResult(intent, 5);
            }
        }
    }

    private boolean shouldShowSourceInfo() {
        // Missing arguments and a missing key both count as true.
        return (getArguments() == null) || getArguments().getBoolean("showSourceInfo", true);
    }

    // region LoaderManager.LoaderCallbacks implementation
    @Override
    public Loader<ImageInfo> onCreateLoader(int id, Bundle args) {
        // args are those passed to initLoader in loadImageFromUri and carry the picked Uri under
        // image_uri.
        return new ImageLoader(getContext(), args, shouldShowSourceInfo());
    }

    @Override
    public void onLoadFinished(Loader<ImageInfo> loader, ImageInfo data) {
        // A null result, from a failed copy or a missing Uri, adds nothing; the indicator is
        // hidden either way.
        if (data != null) {
            newImage = data;
            saveNewImage();
        }

        getLoadingIndicator().hide();
        // Destroying the loader makes the next initLoader call create a fresh ImageLoader through
        // onCreateLoader with the new Uri.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<ImageInfo> loader) {
    }
    // endregion LoaderManager.LoaderCallbacks implementation

    // region Nested types
    private static class ImageLoader extends AsyncTaskLoader<ImageInfo> {
        /**
         * image caches the loaded result so that a restarted loader delivers it again instead of
         * copying the file once more.
         */
        private boolean showSourceInfo;
        private Uri imageUri;
        private ImageInfo image;

        ImageLoader(Context context, Bundle args, boolean showSourceInfo) {
            super(context);

            if (args != null) {
                imageUri = args.getParcelable("image_uri");
            } else {
                imageUri = null;
            }

            this.showSourceInfo = showSourceInfo;

            this.image = null;
        }

        @Override
        protected void onStartLoading() {
            // The first start runs loadInBackground; later starts deliver the cached result
            // straight away.
            if (image == null) {
                forceLoad();
            } else {
                deliverResult(image);
            }
        }

        @Override
        public ImageInfo loadInBackground() {
            Uri uri = null;

            // Without a Uri nothing is loaded and the current image, null unless cached, is
            // returned.
            if (imageUri != null) {
                // A file URI is copied into internal storage once it decodes; any other scheme is
                // copied into internal storage directly.
                if ("file".equals(imageUri.getScheme())) {
                    // The image is already stored locally; make sure it can be decoded first.
                    final Bitmap bitmap = BitmapEncoder.decodeBitmap(getContext(), imageUri);
                    // The bitmap is only decoded to check that the file is readable as an image,
                    // so it is recycled at once before the copy.
                    if (bitmap != null) {
                        bitmap.recycle();
                        File file = AppDirectories.InternalStorage.createImageFile();
                        if (BitmapEncoder.copyToFile(getContext(), imageUri, file)) {
                            uri = Uri.fromFile(file);
                        }
                    }

                } else {
                    // It's probably some gallery resource... copy to local file.
                    File file = AppDirectories.InternalStorage.createImageFile();
                    if (BitmapEncoder.copyToFile(getContext(), imageUri, file)) {
                        uri = Uri.fromFile(file);
                    }
                }

                // Author and source are prefilled from AppSettings only when source info is shown;
                // otherwise both are empty strings.
                if (uri != null) {
                    image = new ImageInfo(
                        uri,
                        showSourceInfo ? AppSettings.getInstance().getDefaultAuthor() : "",
                        showSourceInfo ? AppSettings.getInstance().getDefaultSource() : "");
                } else {
                    image = null;
                }
            }

            return image;
        }
    }

    /**
     * onImageChosen receives a freshly loaded image in place of it being added here;
     * onImagesUpdated receives the fragment's live collection after each add, edit or removal.
     */
    public interface PhotoSelectionListener {
        void onImageChosen(ImageInfo image);

        void onImagesUpdated(ShortcomingsImages images);
    }
    // endregion Nested types
}

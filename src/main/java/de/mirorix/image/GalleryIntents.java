package de.mirorix.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import de.mirorix.activities.GalleryActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.tools.CameraActivity;


/**
 * Intents for the image gallery, the camera and the image pickers. Camera and gallery pickers
 * answer with request code {@link #REQUEST_PICK_IMAGE}, whose result data is the image's uri.
 */
public final class GalleryIntents {
    /**
     * Camera and pickers share this code, so a result cannot tell by its code which of them
     * answered.
     */
    public static final int REQUEST_PICK_IMAGE = 771;
    // request code the tracking screen expects for images it adds to a track
    public static final int REQUEST_TRACK_IMAGE = 0x0303;

    private GalleryIntents() {
    }

    /**
     * The gallery showing the images (ids) with their descriptions, starting at index.
     */
    public static Intent createIntent(Context context, int titleRes, String subtitle, String[] imageIds,
                                      String[] descriptions, int index, boolean allowDeletion) {
        Intent intent = new Intent(context, GalleryActivity.class);
        // The title is resolved here, and the gallery receives the text.
        intent.putExtra("extra_title", context.getString(titleRes));
        intent.putExtra("extra_subtitle", subtitle);
        intent.putExtra("extra_items", imageIds);
        intent.putExtra("extra_descriptions", descriptions);
        intent.putExtra("extra_index", index);
        intent.putExtra("extra_allow_deletion", allowDeletion);
        return intent;
    }

    public static Intent createGalleryIntent(Context context, int titleRes, String subtitle, String[] imageIds,
                                             String[] descriptions, int index, boolean allowDeletion) {
        return createIntent(context, titleRes, subtitle, imageIds, descriptions, index, allowDeletion);
    }

    /**
     * The gallery with the images of the comment at the position, opened at the image with the
     * index; null if the comment has no images.
     */
    public static Intent commentGalleryIntent(Activity activity, GalleryHost host, int commentPosition, int imageIndex) {
        String[] ids = host.getCommentImageIds(commentPosition);
        if (ids == null || ids.length == 0) {
            return null;
        }
        String[] descriptions = host.showMessage2(commentPosition);
        // The index is clamped to the images. An index of 5 with 3 images opens the last one, and
        // a negative index opens the first.
        int index = Math.max(0, Math.min(imageIndex, ids.length - 1));
        return createIntent(activity, R.string.Galerie, null, ids, descriptions, index, false);
    }

    /**
     * Lets the user choose an image of the device's gallery.
     */
    public static Intent createPickImageIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Lets the user choose an image file from any app that offers images.
     */
    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Offers only content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Takes a photo; the fragment gets its uri with {@link #REQUEST_PICK_IMAGE}.
     */
    public static void takePicture(Fragment fragment) {
        // CameraActivity must set the photo's uri as the result data.
        fragment.startActivityForResult(new Intent(fragment.getContext(), CameraActivity.class), REQUEST_PICK_IMAGE);
    }

    public static void startCamera(Fragment fragment) {
        takePicture(fragment);
    }

    /**
     * Picks an image for the track being recorded.
     */
    public static void openPicker(Activity activity) {
        // The result goes to the activity with REQUEST_TRACK_IMAGE, not REQUEST_PICK_IMAGE.
        activity.startActivityForResult(createPickImageIntent(), REQUEST_TRACK_IMAGE);
    }
}

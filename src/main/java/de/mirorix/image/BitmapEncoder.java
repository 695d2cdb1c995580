/*
 * decodeBitmap reads the uri twice: a bounds-only pass through decode, then a full decode with a
 * power-of-two sample size. decodeDrawable and loadDrawable wrap that result. copyToFile streams
 * raw bytes, deleteFile only touches file-scheme uris, and saveToGallery inserts a file into the
 * media store and requests a scan. Stream failures come back as null or false instead of
 * exceptions, and every stream is closed through close, which swallows close errors.
 */
package de.mirorix.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading, copying and encoding of images.
 */
public final class BitmapEncoder {
    // longest side images are decoded to
    private static final int MAX_SIZE = 2048;

    private BitmapEncoder() {
    }

    /**
     * The bitmap as a PNG data uri for HTML pages.
     */
    public static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect. NO_WRAP keeps the Base64 text on
        // one line, which a data uri needs.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the image at the uri, scaled down so its longest side is at most 2048 pixels; null if
     * it cannot be read.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        if (!decode(context, uri, bounds)) {
            return null;
        }
        // A fresh options object is used so inJustDecodeBounds is false and pixels are really
        // decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // The sample size only ever doubles. For example, 5000x3000 gives 5000/1 > 2048, so 2,
        // then 2500 > 2048, so 4, and 1250 stops the loop, which decodes about 1250x750.
        while (longest / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException | SecurityException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static boolean decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // Sizes that are not positive mean the content could not be decoded as an image.
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (FileNotFoundException | SecurityException e) {
            return false;
        } finally {
            close(in);
        }
    }

    public static Drawable decodeDrawable(Context context, Uri uri) {
        Bitmap bitmap = decodeBitmap(context, uri);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    public static Drawable loadDrawable(Context context, Uri uri) {
        return decodeDrawable(context, uri);
    }

    /**
     * Copies the content at the uri into the file.
     */
    public static boolean copyToFile(Context context, Uri uri, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(file);
            // read returns -1 at the end of the stream and otherwise the count of bytes placed in
            // the buffer.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | SecurityException e) {
            // FileOutputStream has already created the file, so a failed copy removes the partial
            // file instead of leaving a truncated image.
            file.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Deletes the file behind a file uri; other uris are left alone.
     */
    public static boolean deleteFile(Uri uri) {
        // Short-circuiting returns false for null, non-file or pathless uris without touching the
        // file system. The result is true only when the delete succeeds.
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null
                && new File(uri.getPath()).delete();
    }

    /**
     * Adds a photo file to the device's picture gallery.
     */
    @SuppressWarnings("deprecation")
    public static void saveToGallery(Context context, File file) {
        try {
            // A missing file ends the method here, so no scan broadcast is sent.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        } catch (FileNotFoundException e) {
            return;
        }
        // The scan broadcast makes the media scanner index the file at its own path.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

/*
 * Resolves app folders on external and internal storage and creates them on demand through
 * ensureDirectory. External getters return null when storage is not mounted or not writable, and
 * the external file helpers pass that null on instead of a File. Internal getters always return a
 * File, and new file names carry the current time in milliseconds.
 */
package de.mirorix.application;

import android.content.Context;
import android.os.Environment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.Connectivity;

import java.io.File;

public abstract class AppDirectories {

	public static abstract class ExternalStorage {

		public static boolean isMounted() {
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		}

		/**
		 * The folder sits under the external storage root, named from the save_directory_name
		 * resource plus " Tracks"; it is null without write access.
		 */
		public static File getSaveDirectory(final Context context) {
			final File saveDirectory = new File(Environment.getExternalStorageDirectory(),
					context.getString(R.string.save_directory_name) + " Tracks");
			return Connectivity.canWriteExternalStorage(context) ? ensureWritable(saveDirectory) : null;
		}

		public static File getPicturesSaveDirectory(final Context context) {
			File directory = null;
			if (Connectivity.canWriteExternalStorage(context)) {
				final File externalStorageDirectory = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				directory = new File(externalStorageDirectory, context.getString(R.string.save_directory_name));
				directory = ensureWritable(directory);
			}
			return directory;
		}

		/**
		 * Uses the app-specific external files folder, so a missing or unmounted volume gives
		 * null.
		 */
		public static File getCameraDirectory() {
			final File filesDirectory = getFilesDirectory(MyApplication.getAppContext());
			return filesDirectory != null ? ensureWritable(new File(filesDirectory, "Camera"))
					: null;
		}

		public static File createImageFile() {
			return createNamedFile("img");
		}

		public static File createNamedFile(final String prefix) {
			final File cameraDirectory = getCameraDirectory();
			// Example: prefix "img" at 1500000000000 ms gives img1500000000000.png, and two calls
			// in the same millisecond get the same name.
			return cameraDirectory != null ? new File(cameraDirectory, prefix + System.currentTimeMillis() + ".png")
					: null;
		}

		public static File createCacheImageFile() {
			final File cacheDirectory = getCacheDirectory(MyApplication.getAppContext());
			return cacheDirectory != null ? new File(cacheDirectory, "img" + System.currentTimeMillis() + ".png")
					: null;
		}

		public static File getCacheDirectory(final Context context) {
			return ensureWritable(context.getExternalCacheDir());
		}

		private static File getFilesDirectory(final Context context) {
			return ensureWritable(context.getExternalFilesDir(null));
		}

		private static File ensureWritable(File directory) {
			// Null from an unmounted volume passes through ensureDirectory unchanged.
			directory = isMounted() ? directory : null;
			return ensureDirectory(directory);
		}

	}

	public static abstract class InternalStorage {

		/**
		 * Depends on MyApplication having stored its context.
		 */
		public static File getOoisDirectory() {
			return ensureDirectory(new File(getFilesDirectory(MyApplication.getAppContext()), "Oois"));
		}

		public static File getMediaDirectory(final Context context) {
			return ensureDirectory(new File(getFilesDirectory(context), "Media"));
		}

		public static File getAppImagesDirectory() {
			return getImagesDirectory(MyApplication.getAppContext());
		}

		public static File getImagesDirectory(final Context context) {
			return ensureDirectory(new File(getFilesDirectory(context), "Images"));
		}

		/**
		 * Same naming scheme as the external image file, but inside the internal Images folder.
		 */
		public static File createImageFile() {
			return new File(getAppImagesDirectory(), "img" + System.currentTimeMillis() + ".png");
		}

		private static File getFilesDirectory(final Context context) {
			return ensureDirectory(context.getFilesDir());
		}

		public static File getCacheDirectory(final Context context) {
			return ensureDirectory(context.getCacheDir());
		}

	}

	/**
	 * The result of mkdirs is not checked, so the returned File may still not exist; null passes
	 * through.
	 */
	private static File ensureDirectory(final File directory) {
		if (directory != null && !directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

}

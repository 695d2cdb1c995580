package de.mirorix.saveoffline;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;

import de.mirorix.activities.BaseActivity;
import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppDirectories;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.views.DialogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Single point of truth for the access of external and additional
 * user-defined storage directories
 */
public class StorageDirectories {

	/**
	 * Lazy singleton without synchronization. The first getInstance call scans the mounts.
	 */
	private static StorageDirectories instance = null;

	private List<String> internalMounts = new ArrayList<String>();

	private List<String> externalMounts = new ArrayList<String>();

	public static StorageDirectories getInstance() {

		if (instance == null) {
			instance = new StorageDirectories();
		}
		return instance;
	}

	private StorageDirectories() {

		scanMounts();
	}

	/**
	 * Rebuilds both mount lists from the output of the "mount" command and, on KitKat and later,
	 * from a listing of /storage. Errors from the process are only printed, which can leave the
	 * lists empty.
	 */
	public void scanMounts() {

		internalMounts.clear();
		externalMounts.clear();
		Runtime runtime = Runtime.getRuntime();
		try {
			Process proc = runtime.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				// skip secure and asec mounts
				if (line.contains("secure") || line.contains("asec")) {
					continue;
				}
				if (line.contains("fat")) {   // some external storage
					// Before KitKat, vfat mounts are taken as external cards. From KitKat on, this
					// branch adds nothing and the /storage listing below supplies external dirs.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						// The mount point is the second field separated by spaces.
						String[] pars = line.split(" ");
						if (pars.length > 1) {
							File testPath = new File(pars[1]);
							DebugLog.logInfo(getClass(), "Found external mount: " + testPath.getPath() + " " + testPath.exists());
							if (testPath.exists()) {
								// Only existing paths under /mnt or /storage count. Other mount
								// points are ignored.
								if (testPath.getPath().startsWith("/mnt") || testPath.getPath().startsWith("/storage")) {
									externalMounts.add(pars[1]);
								}
							}
						}
					}
				} else if (line.contains("fuse")) {    // the internal storage

					String[] pars = line.split(" ");
					if (pars.length > 1) {
						File internal = new File(pars[1]);
						DebugLog.logInfo(getClass(), "Found internal mount: " + internal.getPath() + " " + internal.exists());
						if (internal.exists()) {
							if (internal.getPath().startsWith("/mnt") || internal.getPath().startsWith("/storage")) {
								internalMounts.add(pars[1]);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// From KitKat on, further external directories are searched in /storage/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File dataStorageDir = new File("/storage/");
			if (dataStorageDir.isDirectory()) {
				String[] storage = dataStorageDir.list();
				if ((storage != null) && (storage.length > 0)) {
					DebugLog.logInfo(getClass(), "found " + storage.length + " storage directories");
					for (int i = 0; i < storage.length; i++) {
						if (storage[i] == null) {
							DebugLog.logInfo(getClass(), (i + 1) + ". directory is null");
						} else {
							DebugLog.logInfo(getClass(), (i + 1) + ". directory: " + storage[i]);
							File path = new File(dataStorageDir, storage[i]);
							if (path.exists() && path.isDirectory()) {
								String name = path.getName().toLowerCase(Locale.GERMAN);
								// Names for the primary or emulated storage, self links and USB
								// volumes are excluded, so only removable volumes remain. The
								// names are lower-cased with Locale.GERMAN before matching.
								if (!name.equals("sdcard0") && !name.equals("emulated") && !name.equals("self") && !name.startsWith("usb")) {
									DebugLog.logInfo(getClass(), "directory is ready for use");
									externalMounts.add(path.getPath());
								}
							}
						}
					}
				}
			}
		}
		DebugLog.logError(getClass(), "ExtStorageDir: " + Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * Get the base dir for the app depending on the prefs AppDirOnly
	 *
	 * @return a directory on external storage. If enabled the app dir.
	 * null if external storage is not mounted.
	 */
	public File getAppExternalDir() {

		File path = null;
		if (AppDirectories.ExternalStorage.isMounted()) {
			if (AppConfig2.getDefaultPrefs().isAppDirEnabled()) {
				// getExternalFilesDir can return null, which the null check below allows for.
				path = MyApplication.getAppContext().getExternalFilesDir(null);
			} else {
				File extDir = Environment.getExternalStorageDirectory();
				path = new File(extDir, "AlpRegio");
			}
			if (path != null && !path.exists()) {
				path.mkdirs();
			}
		}

		return path;
	}

	/**
	 * Gets the active app data directory.
	 * A usable custom directory comes first, then the external directory,
	 * then the app directory on the main external storage.
	 *
	 * @return app data directory located by preferences, or null
	 */
	public File getActiveDir() {

		// Priority order: usable custom dir, then external (only after a fresh mount scan), then
		// the app dir on primary external storage. Returns null when none applies.
		File dir = null;
		if (isCustomDirUsable()) {
			dir = new File(AppSettings.getPrefs().getCustomDirPath());
		} else {
			// This rescans the mounts on every call, so each call also refreshes the mount lists.
			if (refreshAndCheck()) {
				String path = getExternalPath();
				if (path != null) {
					dir = new File(path);
				}
			} else {
				if (AppDirectories.ExternalStorage.isMounted()) {
					dir = getAppExternalDir();
				}
			}
		}
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Returns true if external dirs are found
	 */
	public boolean hasExternalDirs() {

		// Before KitKat, if a found mount equals the primary external storage, there is no
		// separate external dir.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String externalMount = Environment.getExternalStorageDirectory().getPath();
			for (String dir : externalMounts) {
				if (dir.equals(externalMount)) {
					return false;
				}
			}
		}
		// An empty list after a failed scan means no external dirs.
		return (externalMounts.size() > 0);
	}

	/**
	 * Gets the app directory on the saved external storage directory.
	 * Creates the app directory on the root level of the external directory.
	 *
	 * @return The path to the app directory on the first or the saved external storage
	 * directory, or null if no external directories are found or the directory is not there.
	 */
	public String getExternalPath() {

		String path = null;
		if (hasExternalDirs()) {
			String extDirSuffix = AppSettings.getPrefs().getExternalDirSuffix();
			// take the first external directory or the stored path
			path = buildAppPath((extDirSuffix == null) ? externalMounts.get(0) : extDirSuffix);
			File appDir = new File(path);
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			// test if the directory could be created
			if (!appDir.exists()){
				path = null;
			}
		}
		return path;
	}

	/**
	 * Gets a list of all external directories which were found during the
	 * last scanMounts call.
	 *
	 * @return List of directories
	 */
	public List<String> getExternalDirs() {

		// Returns the live internal list, which the next scanMounts call clears and refills.
		return externalMounts;
	}

	/**
	 * Constructs the app directory for the given base path.
	 *
	 * @param path The string object of the base directory.
	 * @return The path as string with the application data directory.
	 */
	public String buildAppPath(final String path) {

		// Before KitKat: "<base>/AlpRegio". From KitKat on: the app-specific directory, the only
		// place on secondary volumes the app can write without extra permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return path.concat("/").concat("AlpRegio");
		} else {
			return path.concat("/Android/data/").concat(MyApplication.getAppContext().getPackageName()).concat("/files");
		}
	}

	/**
	 * Returns true if a user defined directory is selected in settings
	 * and is a readable and writable directory.
	 *
	 * @return boolean
	 */
	private static boolean isCustomDirUsable() {

		if (AppSettings.getPrefs().isCustomSelected()) {
			String customDirPath = AppSettings.getPrefs().getCustomDirPath();
			if (customDirPath != null) {
				File customDir = new File(customDirPath);
				if (!customDir.exists()) {
					// Creation is tried first so a new custom path can pass the check below.
					customDir.mkdirs();
				}
				if (customDir.exists() && customDir.isDirectory() && customDir.canRead() && customDir.canWrite()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rescans the mount points.
	 *
	 * @return true if external storage is enabled and if external dirs are found
	 */
	private boolean refreshAndCheck() {

		scanMounts();
		return AppSettings.getPrefs().isExternalEnabled() && hasExternalDirs();
	}

	/**
	 * The storage flags are always reset, even when cancelled, so the next lookup falls back to
	 * the default storage.
	 */
	private static void deleteOldDatabases(final BaseActivity activity, final Toaster.Callback callback, final boolean cancelled) {

		// Remove all storage settings
		AppSettings.getPrefs().setExternalEnabled(false);
		AppSettings.getPrefs().setCustomSelected(false);
		AppSettings.getPrefs().setExternalSelected(false);
		// If cancelled we don't remove the databases
		if (!cancelled) {
			Set<String> databases = findOldTileDatabases();
			if (!databases.isEmpty()) {
				new ProgressAsyncTask(activity, R.string._Wird_geloescht___, false) {
					@Override
					protected Object doInBackground(Object[] objects) {
						return deleteFiles((String[]) objects);
					}

					@Override
					protected void onPostExecute(Object o) {
						onFilesDeleted((Void) o);
					}

					/**
					 * Deletes all given files
					 *
					 * @param files List of filenames for the files to be deleted
					 * @return always null
					 */
					protected Void deleteFiles(final String... files) {

						if (files != null) {
							for (String fileName : files) {
								if (fileName != null) {
									File db = new File(fileName);
									db.delete();
								}
							}
						}
						return null;
					}

					/**
					 * Called after the deletion of the files was finished.
					 */
					protected void onFilesDeleted(Void dummy) {

						super.onPostExecute(dummy);
						if (activity.isActive()) {
							Toast.makeText(activity, R.string.Die_verbesserte_Offline_Funktionalitaet_kann_nun_genutzt_werden_, Toast.LENGTH_LONG).show();
							// notify the callback if one was given
							if (callback != null) {
								callback.onFinished();
							}
						}
					}
				}.execute((Object[]) findOldTileDatabases().toArray(new String[databases.size()]));
				return;
			}
		}
		// If cancelled or no databases exist, just continue
		if (activity.isActive()) {
			Toast.makeText(activity, R.string.Die_verbesserte_Offline_Funktionalitaet_kann_nun_genutzt_werden_, Toast.LENGTH_LONG).show();
			// notify the callback if one was given
			if (callback != null) {
				callback.onFinished();
			}
		}
	}

	/**
	 * searches for old tile databases in the custom, active, external app and external directories
	 *
	 * @return set of absolute filenames of the databases found
	 */
	public static Set<String> findOldTileDatabases() {

		// Custom dirs plus the active, external app and external dirs are all searched for
		// "offline_tiles.sqlite".
		Set<String> olddirs = AppSettings.getPrefs().getCustomDirs();

		StorageDirectories usdirs = StorageDirectories.getInstance();
		// getActiveDir and getExternalPath may create directories and rescan the mounts as a side
		// effect.
		File activeDir = usdirs.getActiveDir();
		if (activeDir != null) {
			olddirs.add(activeDir.getAbsolutePath());
		}

		File extAppDir = usdirs.getAppExternalDir();
		if (extAppDir != null) {
			olddirs.add(extAppDir.getAbsolutePath());
		}

		String extDir = usdirs.getExternalPath();
		if (extDir != null) {
			olddirs.add(extDir);
		}

		DebugLog.logDebug(StorageDirectories.class, "TileDB-MigrationTask: looking for old db files in " + olddirs.size() + " directories");
		Set<String> oldfilenames = new HashSet<String>();

		for (String olddir : olddirs) {
			// search for the database in all possible dirs
			File oldfile = new File(olddir, "offline_tiles.sqlite");
			// Only readable files are reported.
			if (oldfile.exists() && oldfile.canRead()) {
				DebugLog.logDebug(StorageDirectories.class, "TileDB-MigrationTask found old tile db on " + oldfile.getAbsolutePath());
				oldfilenames.add(oldfile.getAbsolutePath());
			} else {
				DebugLog.logDebug(StorageDirectories.class, "TileDB-MigrationTask no old tile db on " + oldfile.getAbsolutePath());
			}
		}
		DebugLog.logDebug(StorageDirectories.class, "TileDB-MigrationTask found " + oldfilenames.size() + " databases in  " + olddirs.size() + " directories");
		return oldfilenames;
	}

	/**
	 * Shows the migration dialog without a callback.
	 */
	public static void promptMigration(final BaseActivity activity) {

		showMigrationDialog(activity, null);
	}

	/**
	 * Presents a dialog asking users to switch to the new offline storage.
	 * - Positive: asks whether the old databases should be deleted
	 */
	public static void showMigrationDialog(final BaseActivity activity, final Toaster.Callback callback) {

		ListDialogBuilder builder = ListDialogBuilder.create().setMessage(R.string.offline_compat_mode_message).setPositiveButton(R.string.Jetzt_umsteigen).setNegativeButton(R.string.Spaeter_umsteigen);
		activity.showDialogWithCallback(builder, DialogFactory.create(new DialogUtils.ListCallback() {
			@Override
			public boolean onResult(int requestCode, DialogUtils.ResultType result, Intent data) {
				if (result == DialogUtils.ResultType.POSITIVE) {
					showDeleteDialog(activity, callback);
				}
				return true;
			}
		}));
	}

	/**
	 * Helper to show a dialog asking whether the user wants to delete their databases
	 *
	 * @param activity Referring activity
	 * @param callback Callback object
	 */
	private static void showDeleteDialog(final BaseActivity activity, final Toaster.Callback callback) {

		ListDialogBuilder builder = ListDialogBuilder.create().setMessage(R.string.offline_compat_mode_delete_message)
				.setPositiveButton(activity.getString(R.string.yes).concat(" (").concat(activity.getString(R.string.Empfohlen)).concat(")")).setNegativeButton(R.string.no)
				.setCancelable(true);
		activity.showDialogWithCallback(builder, DialogFactory.create(new DialogUtils.ListCallback() {
			@Override
			public boolean onResult(int requestCode, DialogUtils.ResultType result, Intent data) {
				// Positive deletes the old databases. Negative keeps them but still resets the
				// settings. Cancelling the dialog does nothing.
				switch (result) {
					case POSITIVE:
						deleteOldDatabases(activity, callback, false);
						break;
					case NEGATIVE:
						deleteOldDatabases(activity, callback, true);
						break;
					default:
						break;
				}
				return true;
			}
		}));

	}

}

/*
 * Keeps the user's choice of offline storage in the preferences and reports on the directory
 * `StorageUtils` resolves for the current context. `buildStorageOptions` builds a menu tree whose
 * node ids `applyStorageOption` reads back: -1 is internal, -2 external, -3 the stored custom
 * directory, positive ids are further custom directories, and -4 is the "add/other directory"
 * entry. `hasEnoughSpace` and `getStorageStats` measure usage of that same directory through
 * `OfflineStore`. The limits come from the `MapContext` captured at construction, while the
 * selection flags are read from `AppSettings` on every call.
 */
package de.mirorix.saveoffline;

import android.content.Context;

import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MapContext;
import de.mirorix.image.ImageLoaderConfig;
import de.mirorix.mapsources.TileSourceBase;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Provides a central access to the user defined offline storage.
 */
public class OfflineStorage {

	private Context context;
	private MapContext settings;

	public OfflineStorage(Context context) {
		this.context = context;
		this.settings = AppConfig2.getDefaultPrefs();
	}

	public boolean hasExternalStorage() {

		return StorageUtils.hasExternalStorage(context);
	}

	/**
	 * Check if there is enough space for the given size. The used space of the
	 * storage is compared to the total space set in the application settings,
	 * allowing the "Reserve" set there.
	 * Always returns true if the app directory is not enabled in the application settings.
	 *
	 * @param size (long) The size to the free space is compared
	 * @return true if there is enough disk space
	 */
	public boolean hasEnoughSpace(final long size) {

		if (!settings.isAppDirEnabled()) {
			return true;
		}
		OfflineStore stats = getStorageStats();
		long usedSpace = stats.getUsedSpace(null);
		// Free space is the configured total minus what the store already uses. It goes negative
		// when usage exceeds the configured total, and that case is rejected below.
		long freeSpace = settings.getTotalSpace() - usedSpace;

		if (freeSpace < 0) {
			return false;
		}

		// The reserve acts as an allowed overdraft, so this means size < free + reserve. With
		// total 1000, used 800, reserve 50: size 240 gives -40 > -50, which is true; size 250
		// gives -50 > -50, which is false.
		if (freeSpace - size > -settings.getReserveSpace()) {
			return true;
		}

		return false;
	}

	public MenuTreeNode buildStorageOptions() {

		MenuTreeNode rootNode = new MenuTreeNode(null, 0);
		MenuTreeNode node = new MenuTreeNode(context.getString(R.string.Interner_Speicher), -1);
		node.setCheckable(true);
		// Here "enabled" marks the entry matching the current selection flags. Internal is marked
		// only when neither the external nor the custom flag is set.
		node.setEnabled(!AppSettings.getPrefs().isExternalSelected() && !AppSettings.getPrefs().isCustomSelected());
		rootNode.addChild(node);

		if (hasExternalStorage()) {
			node = new MenuTreeNode(context.getString(R.string.Externer_Speicher), -2);
			node.setCheckable(true);
			node.setEnabled(AppSettings.getPrefs().isExternalSelected());
			rootNode.addChild(node);
		}

		// Extra directories get ids 1, 2, … so they never collide with the fixed negative ids.
		// `applyChoice` sends them to its default branch, which stores the node's value as the
		// custom path.
		int pos = 1;
		String customDir = AppSettings.getPrefs().getCustomDirPath();
		if (customDir != null) {
			node = new MenuTreeNode(customDir, -3);
			node.setCheckable(true);
			node.setEnabled(AppSettings.getPrefs().isCustomSelected());
			rootNode.addChild(node);
		}
		Set<String> customDirs = AppSettings.getPrefs().getCustomDirs();

		if (settings.isMultiDirEnabled()) {
			for (String dir : customDirs) {
				// Skips the directory already listed as the -3 entry, so it does not appear twice.
				if ((customDir == null) || !customDir.equals(dir)) {
					node = new MenuTreeNode(dir, pos++);
					node.setCheckable(true);
					node.setEnabled(false);
					rootNode.addChild(node);
				}
			}
		}

		// The label depends on whether more directories can be added. Both labels share id -4, for
		// which `applyStorageOption` returns false and changes no preference.
		if (settings.isMultiDirEnabled() || (customDirs.size() == 0)) {
			node = new MenuTreeNode(context.getString(R.string.Verzeichnis_hinzufuegen) + " ...", -4);
			node.setCheckable(false);
			rootNode.addChild(node);
		} else {
			node = new MenuTreeNode(context.getString(R.string.Anderes_Verzeichnis) + " ...", -4);
			node.setCheckable(false);
			rootNode.addChild(node);
		}
		return rootNode;
	}

	public List<String> getStoragePaths() {

		return StorageUtils.getStoragePaths(context);
	}

	public boolean applyStorageOption(final MenuTreeNode node) {

		// The image cache is cleared and tile sources are notified only when a selection was
		// actually stored.
		if (applyChoice(node)) {
			ImageLoaderConfig.clearCache(context);
			TileSourceBase.onStorageChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Id -3 sets only the custom flag and leaves the external flag as it was. The default branch
	 * turns any other id into a new custom path.
	 */
	private boolean applyChoice(final MenuTreeNode node) {

		boolean result = true;
		switch (node.getId()) {
			case -1:
				AppSettings.getPrefs().setCustomSelected(false);
				AppSettings.getPrefs().setExternalSelected(false);
				break;
			case -2:
				AppSettings.getPrefs().setCustomSelected(false);
				AppSettings.getPrefs().setExternalSelected(true);
				break;
			case -3:
				AppSettings.getPrefs().setCustomSelected(true);
				break;
			case -4:
				result = false;
				break;
			default:
				AppSettings.getPrefs().setCustomDirPath(node.getValue());
				AppSettings.getPrefs().setCustomSelected(true);
				break;
		}
		return result;
	}

	public String getCurrentStorageLabel() {

		String label;
		// A custom selection takes precedence. The external branch tests `isExternalEnabled`, not
		// the `isExternalSelected` flag that `applyChoice` writes.
		if (AppSettings.getPrefs().isCustomSelected()) {
			label = AppSettings.getPrefs().getCustomDirPath();
		} else if (AppSettings.getPrefs().isExternalEnabled()) {
			label = context.getString(R.string.Externer_Speicher);
			// The volume label is appended only when several storage paths exist, and only if
			// `getLabel` returns one.
			if (StorageUtils.getStoragePaths(context).size() > 1) {
				String storageLabel = StorageUtils.getLabel(StorageUtils.getStorageDir(context));
				if (storageLabel != null) {
					label = label.concat(" (" + storageLabel + ")");
				}
			}
		} else {
			label = context.getString(R.string.Interner_Speicher);
		}
		return label;
	}

	public File getStorageDir() {

		return StorageUtils.getStorageDir(context);
	}

	public OfflineStore getStorageStats() {

		// A fresh `OfflineStore` is built on each call for the directory current at that moment.
		return new OfflineStore(StorageUtils.getStorageDir(context));
	}
}

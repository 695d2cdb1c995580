/*
 * Offers the same storage menu and preference mapping as `OfflineStorage`, but learns about
 * external storage from the shared `StorageDirectories` singleton's last mount scan. Node ids are
 * -1 internal, -2 external, -3 the stored custom path, and 1, 2, … for other custom directories.
 * No -4 node is built here, although `applyStorageOption` still maps -4 to false. Nodes carry no
 * checkable or enabled marks, and applying a choice only writes preferences.
 */
package de.mirorix.saveoffline;

import android.content.Context;

import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MapContext;

import java.util.List;

/**
 * Provides a central access to the user defined offline storage.
 */
public class StorageSelector {

	private Context context;
	private MapContext settings;
	private StorageDirectories storage;

	public StorageSelector(Context context) {

		this.context = context;
		// The singleton is shared, so external results reflect whichever caller last ran
		// `scanMounts`.
		this.storage = StorageDirectories.getInstance();
		this.settings = AppConfig2.getDefaultPrefs();
	}

	public boolean hasExternalStorage() {

		// No rescan happens here; the answer comes from the mount list of the last scan.
		return storage.hasExternalDirs();
	}

	public MenuTreeNode buildStorageOptions() {

		MenuTreeNode rootNode = new MenuTreeNode("root", 0);
		MenuTreeNode node = new MenuTreeNode(context.getString(R.string.Interner_Speicher), -1);
		rootNode.addChild(node);

		if (hasExternalStorage()) {
			node = new MenuTreeNode(context.getString(R.string.Externer_Speicher), -2);
			rootNode.addChild(node);
		}

		String customDir = AppSettings.getPrefs().getCustomDirPath();
		if (customDir != null) {
			node = new MenuTreeNode(customDir, -3);
			rootNode.addChild(node);
		}

		if (settings.isMultiDirEnabled()) {
			// Positive ids keep extra directories apart from the fixed negative ids. Selecting one
			// stores its value as the custom path.
			int pos = 1;
			for (String dir : AppSettings.getPrefs().getCustomDirs()) {
				// The directory already shown as the -3 entry is skipped, so it is not listed
				// twice.
				if ((customDir == null) || !customDir.equals(dir)) {
					node = new MenuTreeNode(dir, pos++);
					rootNode.addChild(node);
				}
			}
		}

		return rootNode;
	}

	public List<String> getStoragePaths() {

		// Returns the singleton's own list rather than a copy. Changes by the caller alter it, and
		// the next `scanMounts` clears and refills it.
		return storage.getExternalDirs();
	}

	public boolean applyStorageOption(final MenuTreeNode node) {

		// Id -3 only sets the custom flag. Any positive id writes the node's value as the new
		// custom path.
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
		if (AppSettings.getPrefs().isCustomSelected()) {
			label = AppSettings.getPrefs().getCustomDirPath();
		} else if (AppSettings.getPrefs().isExternalEnabled()) {
			label = context.getString(R.string.Externer_Speicher);
			// The stored external directory suffix, when present, is appended in parentheses to
			// the external storage label.
			String storageLabel = AppSettings.getPrefs().getExternalDirSuffix();
			if (storageLabel != null) {
				label = label.concat(" (" + storageLabel + ")");
			}
		} else {
			label = context.getString(R.string.Interner_Speicher);
		}
		return label;
	}

}

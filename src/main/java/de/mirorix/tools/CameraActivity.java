/*
 * Creates an image file in external storage, exposes it through a FileProvider URI, and hands that
 * URI to a camera app with ACTION_IMAGE_CAPTURE. The file and URI are kept in the instance state,
 * so recreation while the camera is in front neither creates a new file nor launches the camera
 * again. When the camera reports success, the photo is optionally copied to the gallery and the
 * URI is returned to the caller with RESULT_OK. Any other outcome returns RESULT_CANCELED, and the
 * activity finishes either way.
 */
package de.mirorix.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.outdooractive.framework.navigation.DetailNavigator;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppDirectories;
import de.mirorix.application.AppSettings;
import de.mirorix.framework.Connectivity;
import de.mirorix.image.BitmapEncoder;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Launches the camera app of the current device, and returns the uri of the picture which was
 * taken to the calling activity.
 * 
 */
public class CameraActivity extends Activity {

	private static final String STATE_PHOTO_PATH = "photoPath";
	private static final String STATE_PHOTO_URI = "photoUri";

	private File photoFile;
	private Uri photoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PHOTO_PATH)) {
			// Recreated while the camera app was in front; its result is still delivered.
			photoFile = new File(savedInstanceState.getString(STATE_PHOTO_PATH));
			photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
			return;
		}

		photoFile = AppDirectories.ExternalStorage.createImageFile();
		if (photoFile != null) {
			photoUri = FileProvider.getUriForFile(this,
					getString(R.string.fileprovider_authority), photoFile);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

			List<ResolveInfo> resolvedIntentActivities = getPackageManager()
					.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);

			// Each activity able to handle the capture intent gets read and write access to the
			// URI so it can write the photo into the FileProvider file.
			for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
				String packageName = resolvedIntentInfo.activityInfo.packageName;
				grantUriPermission(packageName, photoUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			// Request code 5 is not checked in onActivityResult; any result is treated as the
			// result of this capture.
			startActivityForResult(cameraIntent, 5);
		} else {
			Toast.makeText(this, R.string.Keine_SD_Karte_gefunden_, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString(STATE_PHOTO_PATH, photoFile.getAbsolutePath());
			outState.putParcelable(STATE_PHOTO_URI, photoUri);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (DetailNavigator.isResultOk(resultCode)) {
			AppSettings settings = AppSettings.getInstance();

			// The gallery copy happens only when the setting is on and the camera actually wrote
			// the file. Without storage permission the user is told instead, and the URI is still
			// returned.
			if (settings.isSavePhotosEnabled() && photoFile.exists()) {
				if (Connectivity.hasStoragePermission(this)) {
					BitmapEncoder.saveToGallery(this, photoFile);
				} else {
					Toast.makeText(this, String.format(Locale.getDefault(), "%s: %s. %s",
							getString(R.string.Unter_Fotos_speichern),
							getString(R.string.Berechtigung_erforderlich),
							getString(R.string.Zugriff_auf_externen_Speicher_nicht_moeglich)), Toast.LENGTH_LONG).show();
				}
			}

			Intent intent = new Intent();
			// From API 16 the URI is normalized, which lowercases its scheme; before that, the
			// whole URI string is lowercased with Locale.US.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				intent.setDataAndNormalize(photoUri);
			} else {
				intent.setData(Uri.parse(photoUri.toString().toLowerCase(Locale.US)));
			}
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}
}

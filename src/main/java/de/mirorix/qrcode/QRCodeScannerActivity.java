/*
 * Scans QR codes with the camera and routes each decoded text to a tour detail screen, a map, or
 * an external app. The camera runs between onResume and onPause. A decoded result arrives in
 * handleResult, which extracts a numeric id from the text, vibrates, and then chooses the target
 * screen on the UI thread. Content that no app can open shows a toast. In that case the camera
 * preview is resumed after a delay.
 */
package de.mirorix.qrcode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import qrscanner.ScannerView;

import com.google.zxing.Result;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeScannerActivity extends BaseActivity implements ScannerView.ResultHandler
{
	private ScannerView scannerView;
	private Vibrator vibrator;

	//
	//	Lifecycle
	//

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		scannerView = new ScannerView(this);
		setContentView(scannerView);
		// The vibrator may be null; handleResult checks it before use.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The result handler is set again on each resume, before the camera starts delivering
		// results.
		scannerView.setResultHandler(this);
		this.scannerView.startCamera();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.scannerView.stopCamera();
	}


	@Override public void handleResult(Result rawResult)
	{
		DebugLog.logVerbose(getClass(), "Content: " + rawResult.getText() + "[" +
				rawResult.getBarcodeFormat().toString() + "]");
		DebugLog.logVerbose(getClass(), rawResult.getBarcodeFormat().toString());

		final String content = rawResult.getText();
		String id;

		// route id
		Pattern routeIdPattern = Pattern.compile("^(?:[^?]*/)?(\\d+)/?(?:[?&].*)?$");
		Matcher matcher = routeIdPattern.matcher(content);
		if (matcher.find()) {
			id = matcher.group(1);
		} else {
			// With no slash, lastIndexOf gives -1, so the whole text becomes the candidate id.
			id = content.substring(content.lastIndexOf("/") + 1);
		}

		// Check if id is compatible
		if (id != null && (id.length() == 0 || !id.matches("^[-0-9]+$"))) {
			DebugLog.logDebug(getClass(), "QRCode not compatible.");
			id = null;
		}

		// kurze Vibration, um den Erfolg zu signalisieren
		if (this.vibrator != null && this.vibrator.hasVibrator()) {
			// The pattern vibrates once with no initial delay for 500 ms; -1 disables repeating.
			this.vibrator.vibrate(new long[] { 0, 500 }, -1);
		}

		final String finalId = id;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (finalId != null)
				{
					Intent mapIntent = new Intent(QRCodeScannerActivity.this, DetailsTabActivity.class);
					mapIntent.putExtra("ooi", new Ooi(finalId, OoiType.TOUR));
					mapIntent.putExtra("qrCodeContent", content);
					mapIntent.putExtra("orientation_portrait", true);
					startActivity(mapIntent);
				}
				else if (content.contains("www.trailguide.example/scanner/") || content.contains("www.trailguide.example/sticker/"))
				{

					Intent mapIntent = new Intent(QRCodeScannerActivity.this, GMapActivity.class);
					mapIntent.putExtra("orientation_portrait", true);
					mapIntent.putExtra("qrCodeContent", content);
					Tracker.getInstance().track(AspectX.QRCODE_MAP);
					startActivity(mapIntent);
				}
				else
				{
					try
					{
						// This throws IllegalArgumentException for blank content, and
						// startActivity may throw if no app handles the URI; both cases are caught
						// below.
						launchExternal(QRCodeScannerActivity.this, content);
					}
					catch (Exception e)
					{
						Toast.makeText(QRCodeScannerActivity.this, R.string.Unbekannter_Qr_Code, Toast.LENGTH_LONG).show();
						e.printStackTrace();
						// Only this failure branch resumes the preview, after 2.5 s and only if
						// the activity is still resumed.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (isResumed2())
								{
									scannerView.resumeCameraPreview(QRCodeScannerActivity.this);

								}
							}
						}, 2500);
						Tracker.getInstance().track(AspectX.QRCODE_FAILED);
					}
				}
			}
		});
	}

	/**
	 * Opens the QRCode's content in the corresponding external app.
	 * <p>
	 * The external link is opened by choosing an appropriate app for it. The opening is tracked
	 * afterwards.
	 * </p>
	 *
	 * @param content the string content of the QRCode
	 */
	public static void launchExternal(Context context, String content)
	{
		String trimmed = (content != null ? content.trim() : null);
		if (trimmed == null || trimmed.isEmpty())
		{
			throw new IllegalArgumentException("QRCode content must not be null or empty");
		}
		// The trimmed text is parsed as-is, so the system picks the app by the URI's scheme.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed)));
		Tracker.getInstance().track(AspectX.QRCODE_EXTERNAL);
	}

}

/*
 * Shows the QR scanner help screen and opens the scanner when the user taps it. The activity
 * inflates the help layout, sets the toolbar title, and renders an HTML page of localized scanning
 * hints into its WebView through the inner template presenter. A tap on the WebView first requests
 * the camera permission. Only when that permission callback completes does it start the scanner
 * activity.
 */
package de.mirorix.qrcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import template.engine.html.HtmlTemplate;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester;
import de.mirorix.template.DetailPresenter;
import de.mirorix.ui.FragmentContainerActivity;

public class QRCodeHelpActivity extends FragmentContainerActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The returned content view is the only handle used to reach the WebView inside the
		// inflated help layout.
		ContentView view = showMessage2(R.layout.qrcode_help);

		setToolbarTitleRes(R.string.qrcode_help_title);

		// Erklärtext aufbereiten
		final WebView mWebView = (WebView) view.findChild(R.id.qrcodeHelpWebView);
		DetailPresenter<String> mMapTemplate = new ScannerIntroTemplate(this);
		// The request data is null because fillTemplate below never reads it and only assigns
		// fixed localized strings.
		mMapTemplate.loadInto(null, mWebView);


		mWebView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The scanner is started inside the completion callback, so it never opens before
				// the camera permission flow has finished.
				runWithPermission(PermissionRequester.PermissionGroup.CAMERA, new PermissionRequester.OnPermissionsComplete()
				{
					@Override
					public void onPermissionsComplete()
					{
						Intent intent = new Intent(QRCodeHelpActivity.this, QRCodeScannerActivity.class);
						startActivity(intent);
					}
				});

	}
		});
	}

	@SuppressWarnings({ "SpellCheckingInspection", "SameParameterValue" }) private class ScannerIntroTemplate extends DetailPresenter<String>
	{

		protected ScannerIntroTemplate(Context context)
		{
			super(context);
		}

		@Override
		protected String getTemplateName() {
			return "scannerIntroTemplate.html";
		}

		@Override
		protected void fillTemplate(HtmlTemplate template, String requestData)
		{
			template.assign("Hinweise", localize(R.string.Hinweise));
			template.assign("Bitte_folgende_Hinweise_beachten", localize(R.string.Bitte_folgende_Hinweise_beachten_));
			template.assign("Licht_sollte_ausreichend_sein", localize(R.string.Licht_sollte_ausreichend_sein));
			// This template key is not the same as its string resource name, so a rename must keep
			// the two apart.
			template.assign("5_15_cm_Abstand_zum_QR_Code", localize(R.string.Abstand_zum_QR_Code));
			template.assign("Stillhalten", localize(R.string.Stillhalten));
			template.assign("Warten_bis_der_Code_gescannt_wird", localize(R.string.Warten_bis_der_Code_gescannt_wird));

		}
	}
}

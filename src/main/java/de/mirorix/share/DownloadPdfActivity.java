/*
 * Runs the tour PDF download flow inside a fragment container. On first creation it adds a
 * PdfDownloadFragment that holds the tour data and builds the request, then shows either the
 * layout picker or the terms screen directly. After the terms are accepted it asks for storage
 * permission, enqueues the download and passes the id to DownloadNotificationService. The chosen
 * layout lives in layoutOptions, which is saved and restored when the activity is recreated.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.application.PermissionRequester.OnPermissionsComplete;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.fragments.GeneralTermsFragment;
import de.mirorix.share.PdfGeneralTermsFragment.GeneralTermsListener;
import de.mirorix.share.PdfLayout.LayoutType;
import de.mirorix.share.PdfLayoutFragment.PdfLayoutListener;
import de.mirorix.ui.FragmentContainerActivity;

public class DownloadPdfActivity extends FragmentContainerActivity implements GeneralTermsListener, PdfLayoutListener {

    /**
     * Starts as a complete-tour layout with the stored picture and scale defaults, is replaced by
     * onLayoutSelected, and is handed to createDownloadRequest.
     */
    private PdfLayout layoutOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitleRes(R.string.PDF_herunterladen);

        // On recreation the fragments come back from the fragment manager and layoutOptions comes
        // from onRestoreInstanceState, so nothing is rebuilt here.
        if (savedInstanceState == null) {
            layoutOptions = new PdfLayout(LayoutType.COMPLETE_TOUR);
            layoutOptions.setIncludePictures(AppSettings.getInstance().getDefaultIncludePictures());
            layoutOptions.setScale(AppSettings.getInstance().getDefaultScale());

            Bundle args = new Bundle();
            // A null intent yields empty strings; a present intent without the extra still yields
            // null.
            args.putString("TOURID", getIntent() != null ? getIntent().getStringExtra("TOURID") : "");
            args.putString("TOURTITLE", getIntent() != null ? getIntent().getStringExtra("TOURTITLE") : "");
            args.putInt("TOURLENGTH", getIntent() != null ? getIntent().getIntExtra("TOURLENGTH", 0) : 0);
            PdfDownloadFragment tourFragment = new PdfDownloadFragment();
            tourFragment.setArguments(args);
            // getPdfDownloadFragment later finds this fragment by class, so it must be added
            // before the terms are accepted.
            addFragment(tourFragment);

            // Without the extended layout feature the layout screen is skipped and the default
            // complete-tour layout is used.
            if (AppConfig2.canUseExtendedPdfLayout()) {
                int tourLength = getIntent() != null ? getIntent().getIntExtra("TOURLENGTH", 0) : 0;
                Bundle layoutArgs = new Bundle();
                layoutArgs.putInt("TOURLENGTH", tourLength);
                PdfLayoutFragment layoutFragment = new PdfLayoutFragment();
                layoutFragment.setArguments(layoutArgs);
                showFragment(layoutFragment);
            } else {
                showFragment(new PdfGeneralTermsFragment());
            }
        }
    }

    @Override
    public void onLayoutSelected(PdfLayout layoutOptions) {
        this.layoutOptions = layoutOptions;
        pushFragment(new PdfGeneralTermsFragment());
    }

    @Override
    public void onLayerChanged() {
        // Opens the full terms text only when a connection is available.
        if (checkInternetConnection()) {
            pushFragment(new GeneralTermsFragment());
        }
    }

    @Override
    public void onGeneralTermsAccepted() {
        // Storage permission comes first because the request writes to the public Downloads
        // directory.
        requestPermissions(PermissionGroup.EXTERNAL_STORAGE, new OnPermissionsComplete() {
            @Override
            public void onPermissionsComplete() {
                if (checkInternetConnection()) {
                    Toast.makeText(MyApplication.getAppContext(), R.string.Datei_wird_heruntergeladen___,
                            Toast.LENGTH_LONG).show();

                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    // The request reflects layoutOptions as it is now, either the default or the
                    // last layout the user selected.
                    long downloadId = manager.enqueue(getPdfDownloadFragment().createDownloadRequest(layoutOptions));

                    Intent serviceIntent = new Intent(DownloadPdfActivity.this, DownloadNotificationService.class);
                    // The extra keys must match those read in
                    // DownloadNotificationService.onStartCommand.
                    serviceIntent.putExtra("ENQUEUE", downloadId);
                    serviceIntent.putExtra("MESSAGE_ID", R.string.Tour_PDF_heruntergeladen);
                    serviceIntent.putExtra("MIMETYPE", "application/pdf");
                    startService(serviceIntent);

                    // The activity closes right away; the service reports the result.
                    finish();
                }
            }
        });
    }

    @Override
    public void onCancelTermsClicked() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("pdf_layout_options", layoutOptions);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the layout choice saved in onSaveInstanceState under the same key.
        layoutOptions = savedInstanceState.getParcelable("pdf_layout_options");
    }

    private PdfDownloadFragment getPdfDownloadFragment() {
        return findDialog(PdfDownloadFragment.class);
    }
}

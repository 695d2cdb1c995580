/*
 * Drives the PDF export end to end under Robolectric: the tour's details screen starts
 * DownloadPdfActivity, the test clicks through the layout choice and the terms there, and then
 * inspects the single request the shadow DownloadManager received. The request's host, path, query
 * and destination file name are checked. The request URI is then opened over plain HTTP to confirm
 * that a PDF body comes back. Finally the PDF screen must be finishing.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.share.DownloadPdfActivity;

@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest {

    // Job: PDF download from a tour's details menu: pick a layout, accept the terms; the generatePdf request goes to the download manager.
    @Test
    public void enqueuesGeneratePdfRequest() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        // Granting on the application's shadow makes the storage permission checks pass with no
        // runtime prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity details = Host.openTourDetails("Kofel-Gipfeltour");
        Host.chooseDetailsAction(details, R.string.PDF_herunterladen);
        // Robolectric records started intents instead of launching them, so the intent is captured
        // here, checked to name DownloadPdfActivity, and used to build that screen by hand.
        Intent intent = Host.nextStarted(details, 5000);
        assertEquals(DownloadPdfActivity.class.getName(), intent.getComponent().getClassName());

        DownloadPdfActivity pdf = Robolectric.buildActivity(DownloadPdfActivity.class, intent).setup().get();
        Host.settle(200);
        pdf.findViewById(R.id.pdf_layout_tour_map_button).performClick();
        Host.settle(200);
        pdf.findViewById(R.id.accept_general_terms_button).performClick();
        Host.settle(200);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Exactly one enqueue is expected; any further request fails this check.
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0));
        Uri uri = request.getUri();
        assertEquals(Host.SERVER.getBaseUrl().replaceAll("/+$", ""), uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("/api/generatePdf", uri.getPath());
        assertEquals("1500002", uri.getQueryParameter("ids"));
        assertEquals("tourmap", uri.getQueryParameter("layout"));
        assertEquals("25000", uri.getQueryParameter("scale"));
        // The file name joins the tour title with the same value that is sent as the layout
        // parameter.
        assertTrue(request.getDestination().toString().endsWith("/Download/Kofel-Gipfeltour-tourmap-en.pdf"));
        // the stand-in answers the request with a PDF
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(uri.toString()).openConnection();
        // Every PDF file begins with the header %PDF, so reading the first four bytes is enough to
        // tell a PDF from any other body.
        byte[] head = new byte[4];
        try (java.io.InputStream in = connection.getInputStream()) {
            // A single read must deliver all four bytes; a shorter read fails the test.
            assertEquals(4, in.read(head));
        }
        assertEquals("%PDF", new String(head, "US-ASCII"));
        // After enqueuing the download, the PDF screen is expected to close itself.
        assertTrue(pdf.isFinishing());
    }
}

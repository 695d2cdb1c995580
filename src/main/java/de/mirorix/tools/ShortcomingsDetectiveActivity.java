/*
 * Hosts the two report screens. onCreate shows the intro, onNext from the intro pushes the form
 * with the related object's title from the intent, and onSend from the form builds a mail intent
 * that attaches, as content URIs, the photos that have local files. A chooser lets the user pick
 * the app, and the activity finishes only when one could be started.
 */
package de.mirorix.tools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.images.ImageInfo;
import de.mirorix.images.ShortcomingsImages;
import de.mirorix.ui.FragmentContainerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Report of a problem on the way (a sign, a path): an intro page, then the form; the report is
 * sent as a mail with the photos attached.
 */
public class ShortcomingsDetectiveActivity extends FragmentContainerActivity implements ShortcomingsDetectiveListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the restored state is relied upon.
        if (savedInstanceState == null) {
            DetectiveIntroFragment intro = new DetectiveIntroFragment();
            Bundle args = new Bundle();
            args.putString("headerText", ActivityHelper.readHeaderText(this));
            intro.setArguments(args);
            showFragment(intro);
        }
    }

    @Override
    public void onNext() {
        Fragment form = new ShortcomingsDetectiveFragment();
        Bundle args = new Bundle();
        String related = getIntent().getStringExtra("relatedObjectTitle");
        // The title arrives URL-encoded, e.g. "Weg%203" becomes "Weg 3"; a missing title gives an
        // empty string.
        args.putString("relatedObjectTitle", related != null ? Uri.decode(related) : "");
        form.setArguments(args);
        pushFragment(form);
    }

    @Override
    public void onSend(String relatedTitle, String description, ShortcomingsImages images) {
        ArrayList<Uri> attachments = new ArrayList<>();
        if (images != null) {
            for (ImageInfo image : images.getImages()) {
                // Images without a local file are skipped.
                if (image.hasLocalUri()) {
                    // the mail app reads the photo through the app's file provider
                    attachments.add(FileProvider.getUriForFile(this, getString(R.string.fileprovider_authority),
                            new File(image.getLocalUri().getPath())));
                }
            }
        }
        // Several attachments need SEND_MULTIPLE with a list in EXTRA_STREAM; one attachment or
        // none uses plain SEND.
        Intent mail = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        mail.setType(attachments.isEmpty() ? "text/plain" : "image/*");
        String subject = ActivityHelper.readHeaderText(this);
        if (relatedTitle != null && relatedTitle.length() > 0) {
            // Header "Schaden" and title "Weg 3" give "Schaden: Weg 3". With no header the title
            // stands alone, and with an empty title the header stays as it is.
            subject = subject != null ? subject + ": " + relatedTitle : relatedTitle;
        }
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, description);
        if (attachments.size() == 1) {
            mail.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
        } else if (attachments.size() > 1) {
            mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        // Lets the receiving app read the attached content URIs.
        mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(mail, getString(R.string.via_Email)));
            finish();
        } catch (ActivityNotFoundException e) {
            // The activity stays open here, so the entered report remains on screen.
            Toast.makeText(this, R.string.Keine_App_zum_Versenden_von_Emails_gefunden_, Toast.LENGTH_LONG).show();
        }
    }
}

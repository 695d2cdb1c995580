package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.MyApplication;

public final class FeedbackLink extends DeepLink {

    public FeedbackLink() {
        super("menu://feedback");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        String recipient = MyApplication.getStringById(R.string.feedback_recipient);
        String subject;
        try {
            subject = MyApplication.getStringById(R.string.feedback_subject);
        } catch (android.content.res.Resources.NotFoundException e) {
            // A missing subject resource is treated like an empty one instead of failing.
            subject = null;
        }

        if (subject == null || subject.equals("")) {
            subject = MyApplication.getStringById(R.string.Feedback_fuer_) + MyApplication.getStringById(R.string.app_name);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient}); // mail
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); // betreff
        OfflineDataManager dm = OfflineDataManager.getInstance(context);
        String remark = "\n\nGeräteinformationen:\n" + dm.getDeviceInfo() + "\n";
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, remark); // body
        // The message/rfc822 type limits the handlers offered to email apps.
        sendIntent.setType("message/rfc822");

        return sendIntent;
    }
}

package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.GeneralTermsFragment;

public class GeneralTermsLink extends DeepLink {

    public GeneralTermsLink() {
        super("menu://generalTerms");
    }


    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent;

        intent = new Intent(context, FragmentDisplayActivity.class);
        intent.putExtra("actionbar_title", context.getString(R.string.AGB));
        intent.putExtra("fragment_class", GeneralTermsFragment.class.getName());
        Bundle bundle = new Bundle();
        // The fragment bundle hides the accept control, so the terms are shown without an accept
        // option.
        bundle.putBoolean("key_hide_accept", true);
        intent.putExtra("fragment_bundle", bundle);
        return intent;
    }

}

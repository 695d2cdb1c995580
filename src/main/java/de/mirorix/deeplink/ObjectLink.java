package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TreeType;

import java.util.List;
import java.util.Locale;

/**
 * Opens one object's details, e.g. "menu://tour/1234".
 */
public class ObjectLink extends DeepLink {

    private final TreeType treeType;

    public ObjectLink(TreeType treeType) {
        super("menu://" + treeType.name().toLowerCase(Locale.GERMAN) + "/");
        this.treeType = treeType;
    }

    @Override
    public boolean matches(String deepLink) {
        // The bare base url, with no id after the slash, is not handled.
        return super.matches(deepLink) && !deepLink.equals(url);
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        List<String> segments = Uri.parse(uri).getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(context, DetailsTabActivity.class);
        intent.putExtra("ooi", new Ooi(segments.get(0), OoiType.getByName(treeType.name())));
        intent.putExtra("ACTIVITY_MODE", 10);
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}

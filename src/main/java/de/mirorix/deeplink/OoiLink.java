package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.application.ApiConfig;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TreeType;

import java.util.List;
import java.util.Locale;

/**
 * Generic object links "oageneric://<action>/<type>/<id>" (list: ids separated by commas):
 * detail opens the object, list a list of the objects, share offers the object's web address to
 * other apps and navigate opens the object's details, where route guidance starts.
 */
public class OoiLink extends DeepLink {

    private enum Action { DETAIL, LIST, SHARE, NAVIGATE }

    private final Action action;
    private final OoiType type;

    private OoiLink(Action action, OoiType type) {
        super("oageneric://" + action.name().toLowerCase(Locale.ROOT) + "/" + type.getName() + "/");
        this.action = action;
        this.type = type;
    }

    public static OoiLink detailLink(OoiType type) {
        return new OoiLink(Action.DETAIL, type);
    }

    public static OoiLink listLink(OoiType type) {
        return new OoiLink(Action.LIST, type);
    }

    public static OoiLink shareLink(OoiType type) {
        return new OoiLink(Action.SHARE, type);
    }

    public static OoiLink navigateLink(OoiType type) {
        return new OoiLink(Action.NAVIGATE, type);
    }

    @Override
    public boolean matches(String deepLink) {
        return super.matches(deepLink) && deepLink.length() > url.length();
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        List<String> segments = Uri.parse(uri).getPathSegments();
        String id = segments.size() > 1 ? segments.get(1) : null;
        if (id == null || id.length() == 0) {
            return null;
        }
        Intent intent;
        switch (action) {
            case LIST:
                intent = new Intent(context, DetailListTabActivity.class);
                intent.putExtra("ACTIVITY_MODE", 14);
                intent.putExtra("externalObjectIds", id);
                // The tree type extra is set only when some enum constant has exactly the object
                // type's name; otherwise it is left out.
                for (TreeType treeType : TreeType.values()) {
                    if (treeType.name().equals(type.name())) {
                        intent.putExtra("treeType", treeType.name());
                    }
                }
                break;
            case SHARE:
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, ApiConfig.getServerBase() + "/" + type.getName() + "/" + id);
                // Returns before the header text is added to an intent; here the header text is
                // the chooser's title instead.
                return Intent.createChooser(send, headerText);
            // Detail and navigate both end here, with the same intent.
            default:
                intent = new Intent(context, DetailsTabActivity.class);
                intent.putExtra("ooi", new Ooi(id, type));
                intent.putExtra("ACTIVITY_MODE", 10);
                break;
        }
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}

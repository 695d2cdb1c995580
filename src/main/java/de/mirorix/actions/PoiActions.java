/*
 * Decides which contact and navigation actions apply to a tour or point of interest, and carries
 * them out by handing intents to other apps. The has and can checks read the object's phone
 * numbers, mail, address and position; dialPhone and sendEmail expect hasPhone and hasEmail to
 * hold. Every action ends in start, so a missing app is logged instead of crashing. Navigation
 * first tries a turn-by-turn intent and otherwise falls back to the geo URI that canNavigate
 * tests.
 */
package de.mirorix.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Locale;

/**
 * The contact and navigation actions of an object's detail menu, handed to the phone's apps
 * (maps, dialer, mail, contacts). A tour is navigated to at its start point.
 */
public class PoiActions {

    private PoiActions() {
    }

    /**
     * Whitespace-only text counts as empty, so a phone of " " offers no dial action.
     */
    private static boolean notEmpty(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean hasGeolocation(DetailedTourOrPoi tourOrPoi) {
        return tourOrPoi.hasGeolocation();
    }

    /**
     * The object has a position and a navigation or maps app is installed.
     */
    public static boolean canNavigate(DetailedTourOrPoi tourOrPoi) {
        // Tests the very geo URI that navigateWithLocation starts, so the entry is offered only
        // when that intent finds an app.
        return tourOrPoi.hasGeolocation()
                && MyApplication.canHandleIntent(MyApplication.getAppContext(), new Intent(Intent.ACTION_VIEW, geoUri(tourOrPoi)));
    }

    /**
     * The object can be added to the user's lists: it exists on the server.
     */
    public static boolean isPlannable(Activity activity, DetailedTourOrPoi tourOrPoi) {
        return tourOrPoi.getId() != null && !tourOrPoi.hasLocalId();
    }

    public static boolean hasPhone(DetailedTourOrPoi tourOrPoi) {
        return notEmpty(tourOrPoi.getPhone()) || notEmpty(tourOrPoi.getCellPhone());
    }

    public static boolean hasEmail(DetailedTourOrPoi tourOrPoi) {
        return notEmpty(tourOrPoi.getEmail());
    }

    public static boolean hasContactInfo(DetailedTourOrPoi tourOrPoi) {
        // An address object counts even when all its fields are empty.
        return hasPhone(tourOrPoi) || hasEmail(tourOrPoi) || tourOrPoi.getAddress() != null;
    }

    private static Uri geoUri(DetailedTourOrPoi tourOrPoi) {
        // Locale.ENGLISH keeps the decimal point, so the comma only separates latitude and
        // longitude; %f gives six decimals, e.g. 47.5 and 11.0 become "47.500000,11.000000".
        String position = String.format(Locale.ENGLISH, "%f,%f", tourOrPoi.getLatitude(), tourOrPoi.getLongitude());
        String label = tourOrPoi.getTitle() != null ? "(" + Uri.encode(tourOrPoi.getTitle()) + ")" : "";
        // The position is repeated in q, with the encoded title in brackets as its label, e.g.
        // "geo:47.500000,11.000000?q=47.500000,11.000000(Alte%20M%C3%BChle)"; without a title no
        // brackets are added.
        return Uri.parse("geo:" + position + "?q=" + position + label);
    }

    /**
     * Opens the object's position in a maps app, which plans the way there.
     */
    public static void navigateWithLocation(Activity activity, DetailedTourOrPoi tourOrPoi) {
        start(activity, new Intent(Intent.ACTION_VIEW, geoUri(tourOrPoi)));
    }

    /**
     * Starts turn-by-turn navigation to the object in a navigation app, else opens the maps app.
     */
    public static void navigateTo(Activity activity, DetailedTourOrPoi tourOrPoi) {
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH,
                "google.navigation:q=%f,%f", tourOrPoi.getLatitude(), tourOrPoi.getLongitude())));
        // Turn-by-turn only when some app claims the google.navigation URI; otherwise the plain
        // geo view is opened.
        if (MyApplication.canHandleIntent(activity, navigation)) {
            start(activity, navigation);
        } else {
            navigateWithLocation(activity, tourOrPoi);
        }
    }

    public static void dialPhone(Activity activity, DetailedTourOrPoi tourOrPoi) {
        // The landline wins over the cell phone; expects hasPhone to be true, since with neither
        // set the number is null and trim throws.
        String number = notEmpty(tourOrPoi.getPhone()) ? tourOrPoi.getPhone() : tourOrPoi.getCellPhone();
        // The number is trimmed and percent-encoded so characters such as '#' or spaces survive
        // inside the tel URI.
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim()))));
    }

    public static void sendEmail(Activity activity, DetailedTourOrPoi tourOrPoi) {
        // Expects hasEmail to be true; the object's title becomes the mail subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + tourOrPoi.getEmail().trim()));
        intent.putExtra(Intent.EXTRA_SUBJECT, tourOrPoi.getTitle());
        start(activity, intent);
    }

    /**
     * Opens the contacts app with a new contact filled from the object.
     */
    public static void addToContacts(Activity activity, DetailedTourOrPoi tourOrPoi) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, tourOrPoi.getTitle());
        if (notEmpty(tourOrPoi.getPhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, tourOrPoi.getPhone());
        }
        if (notEmpty(tourOrPoi.getCellPhone())) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, tourOrPoi.getCellPhone());
        }
        if (notEmpty(tourOrPoi.getEmail())) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, tourOrPoi.getEmail());
        }
        Address address = tourOrPoi.getAddress();
        if (address != null) {
            StringBuilder postal = new StringBuilder();
            // A house number without a street is dropped.
            if (notEmpty(address.getStreet())) {
                postal.append(address.getStreet());
                if (notEmpty(address.getHouseNumber())) {
                    postal.append(' ').append(address.getHouseNumber());
                }
            }
            // Builds "zip town", leaving out an empty part; e.g. street "Hauptstr.", number 5, zip
            // 82487, town Oberammergau give "Hauptstr. 5\n82487 Oberammergau".
            String place = ((notEmpty(address.getZipCode()) ? address.getZipCode() + " " : "")
                    + (notEmpty(address.getTown()) ? address.getTown() : "")).trim();
            if (place.length() > 0) {
                // The line break is added only after a street line, so a lone place has no leading
                // newline.
                postal.append(postal.length() > 0 ? "\n" : "").append(place);
            }
            // Put even when empty, as soon as an address object exists.
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, postal.toString());
        }
        if (notEmpty(tourOrPoi.getHomepage())) {
            // The homepage goes into the notes of the new contact.
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, tourOrPoi.getHomepage());
        }
        start(activity, intent);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            // A missing app is only logged, so the action then does nothing visible.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError(PoiActions.class, "no app for " + intent);
        }
    }
}

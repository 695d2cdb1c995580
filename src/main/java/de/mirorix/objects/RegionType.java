/*
 * Enumerates selectable regions, each pairing an external id string with a display name taken from
 * a string resource, plus RegionAll, whose id is null. getById maps an id back to a constant, and
 * the two list factories return fixed, ordered selections. getIconResId and getFlagIconResId
 * supply drawables for six regions only. These are kept in step by hand: the first six entries of
 * both lists are exactly the constants that the two switches map to a non-zero drawable.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.List;

@OAModel
public enum RegionType {
    /**
     * Has a null id, so getById never returns it.
     */
    RegionAll(null, R.string.Alle_auswaehlen),

    RegionGermany("1022089", R.string.Deutschland),

    RegionAustria("1022094", R.string.Oesterreich),

    RegionSwitzerland("1037953", R.string.Schweiz),

    RegionAlbania("1019237", R.string.Albanien),
    RegionBelgium("1037035", R.string.Belgien),
    RegionBosnia("1019258", R.string.Bosnien_und_Herzegowina),
    RegionChile("1019115", R.string.Chile),
    RegionCroatia("1044487", R.string.Kroatien),
    RegionDenmark("1020312", R.string.Daenemark),
    RegionFinland("1036883", R.string.Finnland),
    RegionFrance("1009601", R.string.Frankreich),
    RegionGreece("1037056", R.string.Griechenland),
    RegionIreland("1022091", R.string.Irland),
    RegionIceland("1019230", R.string.Island),
    RegionItaly("1009470", R.string.Italien),
    RegionCanada("1009186", R.string.Kanada),
    RegionLiechtenstein("1027473", R.string.Liechtenstein),
    RegionLuxembourg("1019187", R.string.Luxemburg),
    RegionMalta("1037034", R.string.Malta),
    RegionMontenegro("3574804", R.string.Montenegro),
    RegionNewZealand("1037019", R.string.Neuseeland),
    RegionNetherlands("1019247", R.string.Niederlande),
    RegionNorway("1019122", R.string.Norwegen),
    RegionPoland("1011270", R.string.Polen),
    RegionPortugal("1026503", R.string.Portugal),
    RegionRomania("1036991", R.string.Rumaenien),
    RegionRussia("1044017", R.string.Russland),
    RegionSweden("1019248", R.string.Schweden),
    RegionSerbia("1019232", R.string.Serbien),
    RegionSlovakia("1019188", R.string.Slowakei),
    RegionSlovenia("1027496", R.string.Slowenien),
    RegionSpain("1029134", R.string.Spanien),
    RegionCzechRepublic("1044125", R.string.Tschechien),
    RegionTurkey("1036989", R.string.Tuerkei),
    RegionHungary("1009922", R.string.Ungarn),
    RegionUsa("1025843", R.string.USA),
    RegionGreatBritain("1026662", R.string.Grossbritannien),
    ;

    /**
     * Null only for RegionAll; all the other constants carry distinct strings, so the first match
     * found by getById is the only one.
     */
    private String mId;
    /**
     * Assigned once in the constructor, so it holds the text as resolved when the enum class was
     * initialized and does not follow later resource changes.
     */
    private String mName;

    /**
     * Runs once per constant during enum class initialization, so the first access to any
     * RegionType calls MyApplication.getStringById for every constant.
     */
    private RegionType(String id, int nameResId) {
        mId = id;
        mName = MyApplication.getStringById(nameResId);
    }

    /**
     * Builds a new mutable list on each call, so callers may change it without affecting anyone
     * else. Adding a region here also needs a case in both icon switches, or that region gets 0
     * from them.
     */
    public static List<RegionType> getSkiRegionsWithIcons() {
        ArrayList<RegionType> skiRegions = new ArrayList<RegionType>();

        skiRegions.add(RegionType.RegionGermany);
        skiRegions.add(RegionType.RegionFrance);
        skiRegions.add(RegionType.RegionAustria);
        skiRegions.add(RegionType.RegionItaly);
        skiRegions.add(RegionType.RegionSwitzerland);
        skiRegions.add(RegionType.RegionLiechtenstein);

        return skiRegions;
    }

    /**
     * Starts with the same six regions in the same order as getSkiRegionsWithIcons and then adds
     * eight more; those extra regions get 0 from both icon methods, so callers must handle a
     * missing icon.
     */
    public static List<RegionType> getSkiRegions() {
        ArrayList<RegionType> skiRegions = new ArrayList<RegionType>();

        skiRegions.add(RegionType.RegionGermany);
        skiRegions.add(RegionType.RegionFrance);
        skiRegions.add(RegionType.RegionAustria);
        skiRegions.add(RegionType.RegionItaly);
        skiRegions.add(RegionType.RegionSwitzerland);
        skiRegions.add(RegionType.RegionLiechtenstein);

        skiRegions.add(RegionType.RegionPoland);
        skiRegions.add(RegionType.RegionSlovakia);
        skiRegions.add(RegionType.RegionCzechRepublic);
        skiRegions.add(RegionType.RegionSlovenia);

        skiRegions.add(RegionType.RegionFinland);

        skiRegions.add(RegionType.RegionNorway);
        skiRegions.add(RegionType.RegionSweden);
        skiRegions.add(RegionType.RegionSpain);

        return skiRegions;
    }

    /**
     * Scans values() and compares with equals, so the match is by string content; for example
     * "1009601" returns RegionFrance. A null or unknown id returns null.
     */
    public static RegionType getById(String id) {
        if (id != null) {
            for (RegionType type : RegionType.values()) {
                if (id.equals(type.getId())) {
                    return type;
                }
            }
        }
        return null;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns 0, which Android never assigns to a resource, for every constant outside the six
     * icon regions, RegionAll included.
     */
    @SuppressWarnings("UnnecessaryDefault")
    public int getIconResId() {
        int iconResId;
        switch (this) {
            case RegionGermany:
                iconResId = R.drawable.ic_country_germany;
                break;
            case RegionItaly:
                iconResId = R.drawable.ic_country_italy;
                break;
            case RegionFrance:
                iconResId = R.drawable.ic_country_france;
                break;
            case RegionAustria:
                iconResId = R.drawable.ic_country_austria;
                break;
            case RegionSwitzerland:
                iconResId = R.drawable.ic_country_switzerland;
                break;
            case RegionLiechtenstein:
                iconResId = R.drawable.ic_country_liechtenstein;
                break;
            default:
                iconResId = 0;
                break;
        }
        return iconResId;
    }

    /**
     * Covers the same six regions as getIconResId but returns different drawables; every other
     * constant yields 0.
     */
    @SuppressWarnings("UnnecessaryDefault")
    public int getFlagIconResId() {
        int flagResId;
        switch (this) {
            case RegionGermany:
                flagResId = R.drawable.btn_flag_germany;
                break;
            case RegionItaly:
                flagResId = R.drawable.btn_flag_italy;
                break;
            case RegionFrance:
                flagResId = R.drawable.btn_flag_france;
                break;
            case RegionAustria:
                flagResId = R.drawable.btn_flag_austria;
                break;
            case RegionSwitzerland:
                flagResId = R.drawable.btn_flag_swiss;
                break;
            case RegionLiechtenstein:
                flagResId = R.drawable.btn_flag_liechtenstein;
                break;
            default:
                flagResId = 0;
                break;
        }

        return flagResId;
    }
}

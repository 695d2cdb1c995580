/*
 * Lists the basket kinds, each with a string id, a name resource and an icon resource, plus static
 * helpers that classify ids and return fixed groupings. Any id that does not belong to a constant
 * other than CUSTOM is treated as custom, and CUSTOM is also the fallback for unknown ids. Each
 * list helper builds a new ArrayList per call, so callers may change the result freely.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@OAModel
public enum BasketType {

    MEMOS("default", R.string.Merkzettel, R.drawable.btn_baskets_memos),
    TODO("planned", R.string.Moechte_ich_noch_machen, R.drawable.iconnav_btn_tour_todo),
    DONE("done", R.string.Habe_ich_schon_gemacht, R.drawable.iconnav_btn_tour_done),
    MYMAP("mymap", R.string.Meine_Karte, R.drawable.iconnav_btn_karte),
    RECENT("recent", R.string.Zuletzt_angesehen, R.drawable.btn_baskets_memos),
    /**
     * Its name resource is 0, so any label for a custom basket must come from elsewhere.
     */
    CUSTOM("custom", 0, R.drawable.btn_baskets_memos),

    OWNTOURS("owntours", R.string.Meine_Touren, R.drawable.btn_baskets_own_content),
    MYTRACKS("mytracks", R.string.Meine_Tracks, R.drawable.btn_baskets_own_content),
    MYROUTES("myroutes", R.string.Geplante_Touren, R.drawable.btn_baskets_own_content),
    MYTOURS("mytours", R.string.Meine_Touren, R.drawable.btn_baskets_own_content),
    MYCOMMENTS("mycomments", R.string.Meine_Kommentare, R.drawable.iconnav_btn_bewerten_kommentieren),
    MYCONDITIONS("myconditions", R.string.Meine_aktuellen_Bedingungen, R.drawable.iconnav_btn_bedingungen),
    OWNPURCHASES("ownpurchases", R.string.Einkaeufe, R.drawable.btn_baskets_own_content);

    private String mId;

    private int mNameResId;

    private int mIconResId;

    BasketType(String id, int nameResId, int iconResId) {
        mId = id;
        mNameResId = nameResId;
        mIconResId = iconResId;
    }

    /**
     * True for any id outside the predefined constants, including null and the literal "custom" id
     * itself, because defaultBaskets leaves CUSTOM out.
     */
    public static boolean isCustom(String id) {
        for (BasketType type : defaultBaskets()) {
            if (type.getId().equals(id)) {
                return false;
            }
        }
        return true;
    }

    public static boolean allowSync(String id) {
        if (isCustom(id)) return true;
        for (BasketType webBasket : defaultWebBaskets()) {
            if (webBasket.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown and null ids map to CUSTOM, which keeps this consistent with isCustom.
     */
    public static BasketType getById(String id) {
        for (BasketType basketType : BasketType.values()) {
            if (basketType.getId().equals(id)) {
                return basketType;
            }
        }
        return CUSTOM;
    }

    public String getId() { return mId; }

    public int getNameResId() { return mNameResId; }

    public int getIconResId() { return mIconResId; }

    public static BasketType[] defaultWebBaskets() {
        return new BasketType[]{ MEMOS, DONE, TODO, MYMAP };
    }

    public static List<BasketType> visibleFavoriteBaskets() {
        List<BasketType> baskets = new ArrayList<>();
        baskets.addAll(Arrays.asList(OWNPURCHASES, MEMOS, OWNTOURS, MYCOMMENTS, MYCONDITIONS, RECENT, DONE, TODO, CUSTOM));

        return baskets;
    }

    public static List<BasketType> defaultMemoBaskets() {
        List<BasketType> baskets = new ArrayList<>();
        baskets.addAll(Arrays.asList(MEMOS, DONE, TODO));

        return baskets;
    }

    public static List<BasketType> extraMemoBaskets() {
        List<BasketType> baskets = new ArrayList<>();
        baskets.addAll(Arrays.asList(DONE, TODO, CUSTOM));

        return baskets;
    }

    /**
     * All constants in declaration order except CUSTOM, which leaves twelve entries.
     */
    public static List<BasketType> defaultBaskets() {
        List<BasketType> customBaskets = new ArrayList<>();
        customBaskets.addAll(Arrays.asList(BasketType.values()));
        customBaskets.remove(BasketType.CUSTOM);

        return customBaskets;
    }
}

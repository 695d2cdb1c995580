package de.mirorix.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.outdooractive.framework.menu.MenuTreeNode;

/**
 * The layout of a tour PDF: what kind of document, its map scale and whether pictures go in.
 */
public class PdfLayout implements Parcelable {

    /**
     * apiName is what getLayoutName returns. blocks lists the document parts, and getBlocks may
     * append images.
     */
    public enum LayoutType {
        /** Description, map, elevation profile and pictures. */
        COMPLETE_TOUR("complete", "info,description,map,profile"),
        /** Map with the tour's key data and profile. */
        TOUR_MAP("tourmap", "info,map,profile"),
        /** The map on the whole page. */
        FULLSCREEN_MAP("fullscreenmap", "map"),
        /** A map to fold, with the key data on its back. */
        FOLDED_MAP("foldedmap", "map,info");

        private final String apiName;
        private final String blocks;

        LayoutType(String apiName, String blocks) {
            this.apiName = apiName;
            this.blocks = blocks;
        }
    }

    /**
     * Map scales; a scale suits tours up to a length whose area still fits on the page.
     */
    public enum PdfScale {
        /**
         * The third value is the longest tour in metres that isValidFor accepts. The last scale
         * accepts any int length.
         */
        SCALE_25000("1:25.000", 25000, 15000),
        SCALE_50000("1:50.000", 50000, 35000),
        SCALE_100000("1:100.000", 100000, 80000),
        SCALE_200000("1:200.000", 200000, Integer.MAX_VALUE);

        private final String label;
        private final int value;
        private final int maxTourLength;

        PdfScale(String label, int value, int maxTourLength) {
            this.label = label;
            this.value = value;
            this.maxTourLength = maxTourLength;
        }

        public String getLabel() {
            return label;
        }

        public int getValue() {
            return value;
        }

        /**
         * True if a tour of the length (meters) fits on a page at this scale.
         */
        public boolean isValidFor(int tourLength) {
            return tourLength <= maxTourLength;
        }

        /**
         * The most detailed scale that fits the tour.
         */
        public static PdfScale forLength(int tourLength) {
            // Values come in declaration order, most detailed first, so the first match is the
            // most detailed one. Example: 20000 m skips SCALE_25000 and gives SCALE_50000.
            for (PdfScale scale : values()) {
                if (scale.isValidFor(tourLength)) {
                    return scale;
                }
            }
            return SCALE_200000;
        }

        public static PdfScale fromIndex(int index) {
            PdfScale[] values = values();
            // An out-of-range index is clamped: -1 gives SCALE_25000 and 9 gives SCALE_200000.
            return values[Math.max(0, Math.min(index, values.length - 1))];
        }

        /**
         * The scales in index order for a choice dialog; the current one is checked, scales too
         * detailed for the tour cannot be chosen.
         */
        public static MenuTreeNode getOptions(int tourLength, PdfScale current) {
            MenuTreeNode root = new MenuTreeNode("", 0);
            for (PdfScale scale : values()) {
                // The item id is the ordinal, which fromIndex turns back into a scale. Reordering
                // the constants changes which id means which scale.
                MenuTreeNode item = new MenuTreeNode(scale.getLabel(), scale.ordinal());
                item.setCheckable(true);
                item.setChecked(scale == current);
                item.setEnabled(scale.isValidFor(tourLength));
                root.addChild(item);
            }
            return root;
        }
    }

    private final LayoutType type;
    /**
     * Null means no choice was made; getScale then picks by tour length.
     */
    private PdfScale scale;
    /**
     * Pictures are included unless switched off.
     */
    private boolean includePictures = true;

    public PdfLayout(LayoutType type) {
        this.type = type;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The enums travel by name, so
     * renaming a constant breaks parcels written before the rename.
     */
    private PdfLayout(Parcel in) {
        type = LayoutType.valueOf(in.readString());
        String scaleName = in.readString();
        // A null string stands for "no scale chosen".
        scale = scaleName != null ? PdfScale.valueOf(scaleName) : null;
        includePictures = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(scale != null ? scale.name() : null);
        out.writeByte((byte) (includePictures ? 1 : 0));
    }

    public static final Parcelable.Creator<PdfLayout> CREATOR = new Parcelable.Creator<PdfLayout>() {
        @Override
        public PdfLayout createFromParcel(Parcel in) {
            return new PdfLayout(in);
        }

        @Override
        public PdfLayout[] newArray(int size) {
            return new PdfLayout[size];
        }
    };

    public LayoutType getType() {
        return type;
    }

    public void setScale(PdfScale scale) {
        this.scale = scale;
    }

    public void setIncludePictures(boolean includePictures) {
        this.includePictures = includePictures;
    }

    public String getLayoutName() {
        return type.apiName;
    }

    /**
     * The chosen scale if it suits the tour, otherwise the one that does, as its number.
     */
    public String getScale(int tourLength) {
        // Example: SCALE_25000 chosen for a 20000 m tour does not fit, so forLength gives
        // SCALE_50000 and the result is "50000".
        PdfScale used = scale != null && scale.isValidFor(tourLength) ? scale : PdfScale.forLength(tourLength);
        return Integer.toString(used.getValue());
    }

    /**
     * The parts of the document, comma separated.
     */
    public String getBlocks() {
        // A full-screen map never gets the images block, whatever includePictures says.
        return includePictures && type != LayoutType.FULLSCREEN_MAP ? type.blocks + ",images" : type.blocks;
    }
}

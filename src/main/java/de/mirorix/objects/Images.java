/*
 * Keeps an object's images in one list that add appends to and getGalleryImages filters. Each
 * Image carries its own license and a gallery flag that defaults to true, so an image counts for
 * the gallery unless its data says otherwise.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * The images of an object as the web API sends them ("image": [...]).
 */
@OAModel
public class Images {

    /**
     * Starts empty so add works on a newly built instance without a null check.
     */
    private ArrayList<Image> image = new ArrayList<>();

    public void add(Image img) {
        image.add(img);
    }

    /**
     * The images meant for the gallery, in their order.
     */
    public ArrayList<Image> getGalleryImages() {
        ArrayList<Image> gallery = new ArrayList<>();
        if (image != null) {
            for (Image img : image) {
                // Null entries and images whose gallery flag is false are skipped. The result is a
                // new list, so changing it leaves this object's list intact.
                if (img != null && img.isGalleryImage()) {
                    gallery.add(img);
                }
            }
        }
        return gallery;
    }

    @OAModel
    public static class Image {

        private String id;

        private String title;

        private String description;

        private String authorName;

        private String sourceName;

        private License license;

        /**
         * True by default, so only data that sets it false keeps an image out of getGalleryImages.
         */
        private boolean gallery = true;

        private boolean logo;

        public Image() {
        }

        /**
         * An image taken while recording a track; its id is the local file name.
         */
        public Image(GPXImage gpxImage) {
            // Only id and title are taken over; the other fields stay null and gallery stays true,
            // so such images appear in getGalleryImages.
            id = gpxImage.getId();
            title = gpxImage.getTitle();
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getAuthorName() {
            return authorName;
        }

        public String getSourceName() {
            return sourceName;
        }

        public License getLicense() {
            return license;
        }

        public boolean isGalleryImage() {
            return gallery;
        }

        /**
         * True for a source's logo image.
         */
        public boolean isLogo() {
            return logo;
        }
    }

    @OAModel
    public static class License {

        private String id;

        private String shortName;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getShort() {
            return shortName;
        }

        public void setShort(String shortName) {
            this.shortName = shortName;
        }
    }
}

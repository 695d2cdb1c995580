package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A community comment on a tour or POI. It is shown in lists and on the map at the place of the
 * object it belongs to.
 */
@OAModel
public class Comment extends TourOrPoi {

    private String relatedObjectId;

    private String description;

    private String authorName;

    private String dateOfCreation;

    private int assessment;

    private Images images;

    /**
     * Transient, so it is left out of serialization and has to be linked again after the comment
     * is restored.
     */
    transient private TourOrPoi relatedOoi;

    @Override
    public OoiType getType() {
        return OoiType.COMMENT;
    }

    @Override
    public Comment getComment() {
        return this;
    }

    public String getRelatedObjectId() {
        // Once the comment is linked, the linked object's id takes precedence over the stored one.
        return relatedOoi != null ? relatedOoi.getId() : relatedObjectId;
    }

    public TourOrPoi getRelatedOoi() {
        return relatedOoi;
    }

    public void setRelatedOoi(TourOrPoi relatedOoi) {
        this.relatedOoi = relatedOoi;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getDateOfCreation() {
        return dateOfCreation;
    }

    /**
     * Rating given with the comment, 0 if none.
     */
    public int getAssessment() {
        return assessment;
    }

    public boolean hasGalleryImages() {
        return getGalleryImages().size() > 0;
    }

    public ArrayList<Images.Image> getGalleryImages() {
        return images != null ? images.getGalleryImages() : new ArrayList<Images.Image>();
    }

    /**
     * Without a position of its own, the comment is placed at its object.
     */
    @Override
    public double getLatitude() {
        // 0.0 counts as no position, and each coordinate falls back on its own. Latitude 0 with
        // longitude 8 gives the object's latitude and longitude 8.
        return super.getLatitude() == 0.0 && relatedOoi != null ? relatedOoi.getLatitude() : super.getLatitude();
    }

    @Override
    public double getLongitude() {
        return super.getLongitude() == 0.0 && relatedOoi != null ? relatedOoi.getLongitude() : super.getLongitude();
    }
}

/*
 * Keeps an ordered list of picked photos and the index of the primary one, and parcels both, the
 * list first and then the index. The copy constructor gives an editor its own photos to change.
 * getImages hands out a new list that holds the same photo objects. removeImages keeps the primary
 * mark on the same photo after the list shifts.
 */
package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos the user picked for a report (comment, condition, shortcoming), one of which may be
 * marked as the primary photo (-1: none).
 */
public class ShortcomingsImages implements Parcelable {

    private final ArrayList<ImageInfo> images = new ArrayList<>();

    /**
     * Stays -1 until a photo is marked. setPrimaryIndex does not check the range, and removeImages
     * treats an index outside the list as no primary.
     */
    private int primaryIndex = -1;

    public ShortcomingsImages() {
    }

    /**
     * A copy whose photos are copies too.
     */
    public ShortcomingsImages(ShortcomingsImages other) {
        for (ImageInfo image : other.images) {
            images.add(new ImageInfo(image));
        }
        primaryIndex = other.primaryIndex;
    }

    protected ShortcomingsImages(Parcel in) {
        in.readTypedList(images, ImageInfo.CREATOR);
        primaryIndex = in.readInt();
    }

    public List<ImageInfo> getImages() {
        return new ArrayList<>(images);
    }

    public int size() {
        return images.size();
    }

    public ImageInfo getImage(int index) {
        return images.get(index);
    }

    public void setImage(int index, ImageInfo image) {
        images.set(index, image);
    }

    public void addImage(ImageInfo image) {
        images.add(image);
    }

    /**
     * Removes the photos; the primary mark follows its photo or is cleared with it.
     */
    public void removeImages(List<ImageInfo> removed) {
        // Example: with photos A, B, C and primary 2 (C), removing A leaves B, C and indexOf moves
        // the primary to 1, while removing C sets it to -1. Both removal and lookup match photos
        // by equals.
        ImageInfo primary = primaryIndex >= 0 && primaryIndex < images.size() ? images.get(primaryIndex) : null;
        images.removeAll(removed);
        primaryIndex = primary != null ? images.indexOf(primary) : -1;
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public void setPrimaryIndex(int primaryIndex) {
        this.primaryIndex = primaryIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(images);
        out.writeInt(primaryIndex);
    }

    public static final Parcelable.Creator<ShortcomingsImages> CREATOR = new Parcelable.Creator<ShortcomingsImages>() {
        @Override
        public ShortcomingsImages createFromParcel(Parcel in) {
            return new ShortcomingsImages(in);
        }

        @Override
        public ShortcomingsImages[] newArray(int size) {
            return new ShortcomingsImages[size];
        }
    };
}

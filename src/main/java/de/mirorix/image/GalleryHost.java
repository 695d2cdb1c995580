package de.mirorix.image;

/**
 * Screen that can show the images of one of its comments in the gallery; comments and images are
 * addressed by their position.
 */
public interface GalleryHost {
    /** Ids of the images of the comment at the position. */
    String[] getCommentImageIds(int position);

    /** Descriptions of the images of the comment at the position, in the same order. */
    String[] showMessage2(int position);
}

package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Details of an object as the web API sends them (display=verbose/full).
 */
@OAModel
public class DetailedWebTourOrPoi extends WebTourOrPoi {

    /**
     * Besides the category, the comments that come with the details are linked to this object.
     */
    @Override
    public DetailedTourOrPoi transform() {
        // The base transform runs first; the comments are linked afterwards.
        super.transform();
        if (hasComments()) {
            for (Comment comment : getComments()) {
                // Linking lets each comment take this object's id as its related id and use its
                // position when the comment has none of its own.
                comment.setRelatedOoi(this);
            }
        }
        return this;
    }
}

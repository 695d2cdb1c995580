package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * An object as the web API sends it: the category comes as an object ("category": {id, name,
 * iconName}) and is moved into the flat category fields by {@link #transform()}.
 */
@OAModel
public class WebTourOrPoi extends DetailedTourOrPoi {

    private Category category;

    public Category getCategory() {
        return category;
    }

    /**
     * Takes over category id, name and icon (when the object has none of its own) and stamps the
     * time of extraction.
     *
     * @return This object in the app's form.
     */
    public TourOrPoi transform() {
        if (category != null) {
            // Values the object already has win over those of its category; each field is filled
            // on its own.
            if (getCategoryid() == null) {
                setCategoryid(category.getId());
            }
            if (getCategoryName() == null) {
                setCategoryName(category.getName());
            }
            if (getIconName() == null) {
                setIconName(category.getIconName());
            }
        }
        // Stamped on every call, even without a category.
        setExtractionTime(System.currentTimeMillis());
        // Returns the same object, not a copy.
        return this;
    }
}

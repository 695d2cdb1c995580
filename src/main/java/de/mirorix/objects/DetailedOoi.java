package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Base of the loaded objects of interest: an {@link Ooi} whose content has been fetched.
 * Content counts as public when it has a server identifier and a known type.
 */
@OAModel
public class DetailedOoi extends Ooi {

    public DetailedOoi() {
    }

    public boolean isPublicContent() {
        // Content with no id, a local id or an unknown type is not public.
        return getId() != null && !hasLocalId() && !is(OoiType.UNKNOWN);
    }
}

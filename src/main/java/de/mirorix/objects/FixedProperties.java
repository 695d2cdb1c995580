package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of an object as the web API sends them ("properties": {"property": [...]}).
 */
@OAModel
public class FixedProperties {

    private ArrayList<Property> property;

    public List<Property> getProperties() {
        // A null list gives a new empty list that is not stored, so adding to it does not change
        // this object.
        return property != null ? property : new ArrayList<Property>();
    }
}

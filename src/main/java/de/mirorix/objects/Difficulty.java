package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A difficulty of a tour: its kind (e.g. "fitness", "technique") and value text. When a tour is
 * planned, the difficulty is given by the id of its node in the property tree.
 */
@OAModel
public class Difficulty {

    private int id;

    private String type;

    private String value;

    /**
     * Only the id is set, so type and value stay null and their getters return null.
     */
    public Difficulty(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}

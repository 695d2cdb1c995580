package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * The difficulties chosen for a planned tour, as sent to the web API ("difficulty": [...]).
 */
@OAModel
public class Difficulties {

    /**
     * The list passed to the constructor is stored as given, so later changes to it show up here.
     */
    private ArrayList<Difficulty> difficulty;

    public Difficulties(ArrayList<Difficulty> difficulty) {
        this.difficulty = difficulty;
    }
}

package de.mirorix.objects;

import android.text.TextUtils;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A list of object ids as an external list source answers it ({"ids": [...]}).
 */
@OAModel
public class IdList {

    private ArrayList<String> ids;

    public boolean hasIds() {
        return ids != null && ids.size() > 0;
    }

    /**
     * @return The ids joined by commas.
     */
    public String getIdList() {
        // A null list gives an empty string. E.g. ids a, b, c give "a,b,c".
        return ids != null ? TextUtils.join(",", ids) : "";
    }
}

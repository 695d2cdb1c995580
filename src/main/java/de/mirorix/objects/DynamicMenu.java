package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A menu defined on the server (".../dynamic/menu/[app]/android/[name]/[language]"): titled entries,
 * each opening an in-app or web address.
 */
@OAModel
public class DynamicMenu {

    private String title;

    private ArrayList<Entry> entries;

    /**
     * One menu line: its title, the address it opens and the name of its icon.
     */
    @OAModel
    public static class Entry {

        private String title;

        private String url;

        private String iconName;
    }
}

/*
 * Serializable wrapper around a list of LanguageEntry objects; the getter returns the stored list
 * itself rather than a copy.
 */
package app.model5;

import java.io.Serializable;
import java.util.ArrayList;

public class LanguageList implements Serializable {

    public ArrayList<LanguageEntry> items;

    public LanguageList(ArrayList<LanguageEntry> items) {
        this.items = items;
    }

    public ArrayList<LanguageEntry> getItems() {
        return items;
    }
}

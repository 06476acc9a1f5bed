package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable list of rules or exception words, passed to the exceptions page and kept across
 * recreation.
 */
public class RulesListHolder implements Serializable {
    public ArrayList<RuleItem> items;

    public RulesListHolder(ArrayList<RuleItem> items) {
        this.items = items;
    }

    public ArrayList<RuleItem> getItems() {
        return items;
    }

    public ArrayList<RuleItem> getExceptions() {
        return items;
    }
}

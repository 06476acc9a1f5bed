/*
 * Serializable holder pairing a group name with its list of LabeledCount entries; getItems returns
 * the stored list itself, not a copy.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemGroup implements Serializable
{
    public String name;
    public ArrayList<LabeledCount> items;

    public ItemGroup(String name, ArrayList<LabeledCount> items)
    {
        this.name = name;
        this.items = items;
    }

    public ArrayList<LabeledCount> getItems()
    {
        return items;
    }
}

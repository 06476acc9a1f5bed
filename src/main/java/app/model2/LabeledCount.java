/*
 * Mutable Serializable pair of a text label and an int count, read and written through getters and
 * setters over its public fields.
 */
package app.model2;

import java.io.Serializable;

public class LabeledCount implements Serializable
{
    public String label;
    public int count;

    public LabeledCount(String label, int count)
    {
        this.label = label;
        this.count = count;
    }

    public String getLabel()
    {
        return label;
    }

    public int getCount()
    {
        return count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(int count) {
        this.count = count;
    }

}

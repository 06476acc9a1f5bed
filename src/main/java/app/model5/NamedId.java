package app.model5;

import java.io.Serializable;

/*
 * A name together with its numeric id
 */
public class NamedId implements Serializable {

    public int id;
    public String name;

    /**
     * Both values are stored as given, with no check.
     */
    public NamedId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

}

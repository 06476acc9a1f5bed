/*
 * Serializable record of one language: its numeric id, its name, a translated form of that name
 * and an enabled flag, filled by the constructor and readable through public fields or getters.
 */
package app.model5;

import java.io.Serializable;

public class LanguageEntry implements Serializable {
    public int id;
    public String name;
    public String translatedName;
    public boolean enabled;

    public LanguageEntry(int id, String name, String translatedName, boolean enabled) {
        this.id = id;
        this.name = name;
        this.translatedName = translatedName;
        this.enabled = enabled;
    }

    public String getTranslatedName() {
        return translatedName;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

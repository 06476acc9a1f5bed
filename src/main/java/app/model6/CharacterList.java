package app.model6;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The letters of a write game's grid, kept across a restart ("listLetters").
 */
public class CharacterList implements Serializable {
    public ArrayList<Character> characters;

    public CharacterList(ArrayList<Character> characters) {
        this.characters = characters;
    }

    public ArrayList<Character> getCharacters() {
        return characters;
    }
}

package parser;

import java.util.List;

/**
 * Turns a stored list of game ids into the array QuestionLoadTask.buildGames takes.
 */
public class IdListParser {

    public static int[] parse(List<Integer> ids) {
        if (ids == null) {
            return new int[0];
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}

/*
 * Serializable callback contract for choosing a game and reporting round results.
 */
package app.games.ui;

import java.io.Serializable;

public interface GameCallback extends Serializable {
    Integer getChoice(int games);

    void onResult(int indexGame, int score, int circlePosition, String myUserUID, int gameType);

    void reset();
}

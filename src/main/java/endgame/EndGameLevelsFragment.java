package endgame;

public class EndGameLevelsFragment {
}

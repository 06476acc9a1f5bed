package endgame;

public class EndGameGoalFragment {
}

package endgame;

public class EndGameRateFragment {
}

package endgame;

public class EndGameInviteFragment {
}

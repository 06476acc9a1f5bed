package phrase;

public class ListenPhrasesFragment {
}

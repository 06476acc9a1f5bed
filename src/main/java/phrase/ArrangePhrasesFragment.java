package phrase;

public class ArrangePhrasesFragment {
}

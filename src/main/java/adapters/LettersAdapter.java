package adapters;

public class LettersAdapter {
}

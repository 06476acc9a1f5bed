package adapters;

public class LetterAdapter {
}

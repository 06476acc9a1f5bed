package app.text;

public class LevenshteinDistance {
}

package api;

/**
 * A server answer that could not be parsed.
 */
public final class ParsingException extends RuntimeException {

    public ParsingException(Exception cause) {
        super(cause);
    }
}

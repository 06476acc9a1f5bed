/*
 * Throws an AssertionError naming the argument when the given reference is null, and otherwise
 * does nothing.
 */
package app.layout;

/**
 * Simplified check utilities.
 */
public class Preconditions2 {

    public static <T> void checkNotNull(T reference, String name) throws AssertionError{
        if (reference == null) {
            throw new AssertionError(name + " can't be null.");
        }
    }

}

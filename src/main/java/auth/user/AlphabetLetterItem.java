package auth.user;

import auth.UserBuilder;

/**
 * The UserBuilder of a DefaultUser: it holds the user it was made from.
 */
public final class AlphabetLetterItem implements UserBuilder {

    public final DefaultUser user;

    public AlphabetLetterItem(DefaultUser user) {
        this.user = user;
    }
}

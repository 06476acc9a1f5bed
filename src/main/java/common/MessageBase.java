package common;

/**
 * A credential as the auth internals hand it around: it names its provider.
 */
public class MessageBase {

    public final String provider;

    public MessageBase(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }
}

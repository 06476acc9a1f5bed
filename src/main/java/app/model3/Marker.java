/*
 * Wraps one int value, readable through the public field or getValue.
 */
package app.model3;

public class Marker {
    public int value;

    public Marker(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Carries an action code and an optional string, such as a score or feedback text, from the survey
 * pages to NpsHostFragment over the EventBus.
 */
package nps.screens;

public class NpsEvent {

    public int code;
    public String value;
    public NpsEvent(int code) {
        this.code = code;
    }

    public NpsEvent(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}

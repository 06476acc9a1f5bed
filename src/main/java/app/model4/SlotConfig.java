/*
 * Holds an int and a string with plain getters and setters, plus a second pair of names for each.
 * getCode and setCode use the slots field, and getSuggestion and setSuggestion use label, so
 * writing through one name changes what the other returns.
 */
package app.model4;

public class SlotConfig {
    public int slots;
    public String label;

    /**
     * Starts with slots 7 and an empty label, so getLabel never returns null unless setLabel is
     * given null.
     */
    public SlotConfig() {
        this.slots = 7;
        this.label = "";
    }

    public int getSlots() {
        return slots;
    }

    public String getLabel() {
        return label;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /* As the result of an e-mail check: the check's code and its suggested address. */

    public int getCode() {
        return slots;
    }

    public void setCode(int code) {
        this.slots = code;
    }

    public String getSuggestion() {
        return label;
    }

    public void setSuggestion(String suggestion) {
        this.label = suggestion;
    }
}

/*
 * Wraps one int; HandsFreeSettingsFragment posts it on EventBus.
 */
package app.handsfree;

public class Setting
{
    public int value = 0;

    public Setting(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}

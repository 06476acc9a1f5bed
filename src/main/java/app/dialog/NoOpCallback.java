/*
 * Provides a DismissListener whose onDismiss deliberately does nothing.
 */
package app.dialog;

public class NoOpCallback implements app.dialog.DismissListener
{
    @Override
    public void onDismiss()
    {

    }
}

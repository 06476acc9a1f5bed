/*
 * Holds one process-wide locale choice and applies it, together with a day or night setting read
 * from app preferences, as an override configuration on a themed context.
 */
package app.util;

import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LocaleHelper {

    public static Locale currentLocale = null;

    public static void setLocale(Locale currentLocale) {
        LocaleHelper.currentLocale = currentLocale;
        // Passing null clears the stored choice but leaves the JVM default locale as it was.
        if (currentLocale != null) Locale.setDefault(currentLocale);
    }

    public static void applyLocale(WeakReference<ContextThemeWrapper> contextRef) {
        int theme;

        if (contextRef.get() == null)
            return;

        theme = AppPreferences.getAppearanceState(contextRef.get().getBaseContext());

        try {

            Configuration conf = new Configuration();

            if (currentLocale!= null) {
                conf.setLocale(currentLocale);
                conf.setLayoutDirection(currentLocale);
            }

            // Preference values 0 and 1 both force day mode. Any other value leaves uiMode at its
            // unset default.
            switch (theme) {
                case 0:
                    conf.uiMode = Configuration.UI_MODE_NIGHT_NO;
                    break;
                case 1:
                    conf.uiMode = Configuration.UI_MODE_NIGHT_NO;
                    break;
                case 2:
                    conf.uiMode = Configuration.UI_MODE_NIGHT_YES;
                    break;
            }
            // Android throws if overrides are applied after the context's resources are in use;
            // the catch below discards that.
            contextRef.get().applyOverrideConfiguration(conf);

        } catch (Exception ex) {
        }
    }
}

/*
 * Small helpers for progress: picking a display name, shifting a date by months, turning a status
 * into a display code and deciding whether a level is open.
 */
package app.progress;

import android.content.Context;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ProgressHelper {

    /**
     * Only language 1 consults the name lists, and a hit returns the title itself. Any other case
     * returns the language number as text.
     */
    public String resolveName(Context context, int lang, String mTitle) {
        if (lang == 1) {
            ArrayList<String> langNames = AppUtils.getDefaultNames();
            langNames.addAll(AppUtils.getLanguageNames(context));
            return langNames.contains(mTitle) ? langNames.get(langNames.indexOf(mTitle)) : String.valueOf(lang);
        }
        return String.valueOf(lang);
    }

    /**
     * Calendar.add clamps the day to the target month's length, so January 31 plus one month lands
     * on the last day of February.
     */
    public long addMonths(long reviewDate, int monthsToAdd) {
        Calendar cal = AppUtils.getDefaultCalendar();
        cal.setTimeInMillis(reviewDate);
        cal.add(Calendar.MONTH, monthsToAdd);
        return cal.getTimeInMillis();
    }

    /**
     * Status 0 maps to 5, and status 3 maps to 4 when mastery is 0 and to 3 otherwise. Status 1
     * and any unlisted status fall to 1.
     */
    public int mapStatusToCode(int status, int mastery) {
        int code;
        switch (status) {
            case 5:
                code = 7;
                break;
            case 4:
                code = 6;
                break;
            case 3:
                code = mastery == 0 ? 4 : 3;
                break;
            case 2:
                code = 2;
                break;
            case 1:
            default:
                code = 1;
                break;
            case 0:
                code = 5;
                break;
        }
        return code;
    }

    /**
     * Outside a separate app, levels 1 to 5 are open and level 0 only when current is 0 or equals
     * max. In a separate app, level 2 needs current equal to max, levels 0 and 5 need current 0 or
     * max, and unlisted levels stay locked.
     */
    public boolean isUnlocked(Context context, int level, int current, int max) {
        boolean result = false;
        if (!AppUtils.isSeparateApp(context)) {
            switch (level) {
                case 5:
                case 4:
                case 3:
                case 2:
                case 1:
                    result = true;
                    break;
                case 0:
                    if (current == 0 || current == max) {
                        result = true;
                    }
            }
        } else {
            switch (level) {
                case 4:
                case 3:
                case 1:
                    result = true;
                    break;
                case 2:
                    result = (current == max);
                    break;
                case 5:
                case 0:
                    if (current == 0 || current == max) {
                        result = true;
                    }
                    break;
            }
        }
        return result;
    }
}

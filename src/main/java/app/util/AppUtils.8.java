package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import com.norvotix.french6000.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.network.CallbackHolder;
import app.sync.Tracker;
import org.json.JSONException;
import org.json.JSONObject;

// Static helpers for status mapping, language and locale lookups, calendars, notifications and item bundles.
public class AppUtils {

    // Returns a {status, count} pair for the given type code; mode 1 and mode 0 give different pairs.
    public static int[] resolveStatusPair(int wordType, String wordText, int mode) {
        // Both values start at 0, so an unknown type, or any mode other than the ones a case
        // checks, returns {0, 0}. Types 201 and 301 also return {0, 0} in mode 0.
        int wordStatus = 0;
        int wordCount = 0;
        switch (wordType) {
            case 201:
            case 301:
                if (mode == 1) {
                    // Only types 201 and 301 take their count from the text; every other branch
                    // uses a fixed count.
                    wordCount = countWords(wordText);
                    wordStatus = 0;
                }
                break;
            case 202:
            case 208:
            case 212:
            case 214:
            case 302:
            case 304:
            case 306:
                if (mode == 1) {
                    wordStatus = 3;
                    wordCount = 6;
                } else if (mode == 0) {
                    wordStatus = -4;
                }
                break;
            case 209:
                if (mode == 1) {
                    wordStatus = 2;
                    wordCount = 4;
                } else if (mode == 0) {
                    wordStatus = -3;
                }
                break;
            case 213:
            case 303:
            case 307:
                if (mode == 1) {
                    wordStatus = 4;
                    wordCount = 8;
                } else if (mode == 0) {
                    wordStatus = -6;
                }
                break;
            case 217:
            case 218:
                if (mode == 1) {
                    wordStatus = 0;
                    wordCount = 4;
                }
                break;
            case 219:
                if (mode == 1) {
                    wordStatus = 0;
                    wordCount = 6;
                }
                break;
            case 305:
                if (mode == 1) {
                    wordStatus = 3;
                    wordCount = 6;
                } else if (mode == 0) {
                    wordStatus = -6;
                }
                break;
            case 308:
            case 311:
                if (mode == 1) {
                    wordStatus = 5;
                    wordCount = 10;
                } else if (mode == 0) {
                    wordStatus = -7;
                }
                break;
            case 309:
            case 310:
                if (mode == 1) {
                    wordStatus = 5;
                    wordCount = 10;
                } else if (mode == 0) {
                    wordStatus = -6;
                }
                break;
            default:
                break;
        }
        return new int[]{wordStatus, wordCount};
    }

    public static boolean isFlaggedCode(int code) {
        // This is true for exactly these five codes, across both the 2xx and 3xx ranges.
        return code == 212 || code == 213 || code == 219 || code == 307 || code == 311;
    }

    /**
     * Five bands: 0.25 or less gives bee_5v2, then (0.25, 0.5) gives bee_4v2, [0.5, 0.75) gives
     * bee_3v2 and [0.75, 1.0) gives bee_2v2. For example, 0.5 gives bee_3v2. A value of 1.0 or
     * more, or NaN (where every comparison is false), gives bee_1v2.
     */
    public static String pickBeeAssetFile(float value) {
        if (value <= 0.25f) {
            return "bee_5v2.json";
        }
        if (value > 0.25f && value < 0.5f) {
            return "bee_4v2.json";
        }
        if (value >= 0.5f && value < 0.75f) {
            return "bee_3v2.json";
        }
        if (value >= 0.75f && value < 1.0f) {
            return "bee_2v2.json";
        }
        return "bee_1v2.json";
    }

    public static boolean isAllowedType(int value) {
        // Only 11, 35 and 37 are rejected, and every other value, including negatives, passes.
        return value != 11 && value != 35 && value != 37;
    }

    public static int mapTypeCategory(int category, int value) {
        // Only categories 2 and 3 map anything. An unknown category or value returns -1, so
        // callers must handle -1.
        switch (category) {
            case 2:
                // In category 2, types 201 and 209 both map to 3.
                if (value == 201) {
                    return 3;
                }
                if (value == 209) {
                    return 3;
                }
                switch (value) {
                    case 202:
                    case 208:
                    case 212:
                    case 213:
                    case 214:
                    case 217:
                    case 218:
                    case 219:             return 1;
                    default:
                        return -1;
                }
            case 3:
                switch (value) {
                    case 301:
                    case 304:
                    case 306:             return 3;
                    case 302:
                    case 303:
                    case 305:
                    case 307:
                    case 308:
                    case 309:
                    case 310:
                    case 311:             return 1;
                    default:
                        return -1;
                }
            default:
                return -1;
        }
    }

    public static int getStoredIndex(Context context) {
        // This reads the last-app setting, while getCurrentIndex reads the native-language
        // setting; the two are separate preferences.
        return AppPreferences.getLastApp(context);
    }

    public static void loadCountryConfig(final Context context) {
        fetchCountry(context, new CallbackHolder.ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                // getString throws if either key is missing, and both reads come before any write.
                // A reply without "country" or "startweek", or one that isn't JSON, therefore
                // changes nothing and is silently dropped.
                try {
                    JSONObject json = new JSONObject(response);
                    String country = json.getString("country");
                    String weekStart = json.getString("startweek");
                    // The week start is stored before the tracker update, so it stays saved even
                    // if that call fails.
                    AppPreferences.setStartOfWeek(context, weekStart);
                    new Tracker().updateCountry(context, country);
                } catch (JSONException ignored) {
                }
            }
        });
    }

    public static boolean isSubscribed2(Context context) {
        return isLockedLevel(context, getLanguageId2(context));
    }

    public static boolean isSecondaryActive(Context context) {
        return isLockedLevel(context, getCurrentIndex(context));
    }

    public static boolean canShowOffer(Context context) {
        return !isUserDataDatabase(context) && AppPreferences.hasUserAccess(context);
    }

    /**
     * Codes 410, 411 and 412 return their fixed mask before mode is read, so they give the same
     * result in every mode. Every other code falls through to the mode switch, where anything
     * unmatched, including an unknown mode, returns 1.
     */
    public static int getFlagMask(int mode, int typeConst) {
        int mask;
        switch (typeConst) {
            case 410:
                mask = 8192;
                break;
            case 411:
                mask = 4096;
                break;
            case 412:
                mask = 16384;
                break;
            default:
                mask = -1;
                break;
        }
        // -1 only marks "no fixed mask" and can't collide with a result, because every real mask
        // is a positive power of two.
        if (mask != -1) {
            return mask;
        }
        switch (mode) {
            case 2:
                if (typeConst == 216) {
                    return 128;
                }
                if (typeConst == 208) {
                    return 4;
                }
                if (typeConst == 209) {
                    return 8;
                }
                switch (typeConst) {
                    case 212:
                        return 16;
                    case 213:
                        return 32;
                    case 214:
                        return 64;
                    case 202:
                        return 2;
                }
                return 1;
            case 3:
                switch (typeConst) {
                    case 312:
                        return 2048;
                    case 303:
                        return 4;
                    case 304:
                        return 8;
                    case 305:
                        return 16;
                    case 306:
                        return 32;
                    case 307:
                        return 64;
                    case 308:
                        return 128;
                    case 309:
                        return 256;
                    case 310:
                        return 512;
                    case 311:
                        return 1024;
                    case 302:
                        return 2;
                }
                return 1;
            default:
                return 1;
        }
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Integer division of the float result truncates. For example, 100 px at density 2.625
        // gives 38.09, which becomes 38. System metrics are used, so no Context is needed.
        return (int) (px / displayMetrics.density);
    }

    public static void styleView(Context context, View target, int fromAlpha, int toAlpha, int cycleDuration) {
        crossfadeBackground(context, target, fromAlpha, toAlpha, cycleDuration, 0);
    }

    public static Calendar getDefaultCalendar() {
        Locale locale = Locale.getDefault();
        return createCalendar(TimeZone.getDefault(), locale);
    }

    public static void logEvent(Context context, int index, int itemId, int titleId, String titleTranslation, String collectionTranslation) {
        saveNotification(context, index, itemId, titleId, titleTranslation, collectionTranslation, null);
    }

    public static Calendar getUtcCalendar() {
        Locale locale = Locale.getDefault();
        return createCalendar(TimeZone.getTimeZone("UTC"), locale);
    }

    public static int getSubscriptionMonths(String productId) {
        // A Java switch on a null String throws NullPointerException. Any unlisted product id
        // returns 0 months.
        switch (productId) {
            case "com.fel.one.subscription.1month":
            case "com.fel.all.subscription.1month":
            case "com.fel.all.subscription.1month.trial":
                return 1;
            case "com.fel.all.subscription.6month.50off":
            case "com.fel.one.subscription.6month":
            case "com.fel.all.subscription.6month":
                return 6;
            case "com.fel.all.subscription.12month.30off":
            case "com.fel.all.subscription.12month.50off":
            case "com.fel.all.subscription.12month.notrial":
            case "com.fel.one.subscription.12month":
            case "com.fel.all.subscription.12month":
            case "com.fel.one.subscription.12month.notrial":
                return 12;
            default:
                return 0;
        }
    }

    public static String getDatabaseName(Context context) {
        String dbName = AppPreferences.getCurrentUserDb(context);
        // Every ".db" in the name is removed, not just a trailing one. For example, "user.db"
        // gives "b_user".
        return "b_" + dbName.replace(".db", "");
    }

    public static int getAppliedLanguage(Context context) {
        int appliedLanguage = 16;
        if (context != null) {
            // This is 16 when there is no context. The resource must hold a plain integer, or
            // Integer.valueOf throws NumberFormatException.
            appliedLanguage = Integer.valueOf(context.getString(R.string.applied_language));
        }
        return appliedLanguage;
    }

    public static String getLocalizedString(Context context, int resc_id) {
        int localizationIndex = getCurrentIndex(context);
        return getLanguageTitle(context, resc_id, localizationIndex);
    }

    public static boolean isKnownLocale(String locale) {
        return getLifetimeProductIds().contains(locale);
    }

    public static boolean isNotExcludedType(int typeId) {
        // 201 and 301 are excluded here and also share their own branch in resolveStatusPair and
        // getFeatureFlags.
        return typeId != 23 && typeId != 24 && typeId != 201 && typeId != 301;
    }

    public static boolean isNotPurchased(Context context) {
        int id2 = getLanguageId2(context);
        return !isLanguageAvailable(context, id2);
    }

    public static int getCurrentIndex(Context context) {
        return AppPreferences.getNativeLanguageSetting(context);
    }

    public static boolean isNotActive(Context context, int prLangId) {
        return !isLanguageAvailable(context, prLangId);
    }

    public static int dpToPx(float dp) {
        // Multiplying before dividing by 160 keeps the fraction until the final cast truncates.
        // For example, 16 dp at 420 dpi gives 42 px.
        float px = dp * Resources.getSystem().getDisplayMetrics().densityDpi / 160.0f;
        return (int) px;
    }

    public static String encodeBase64(byte[] input) {
        // The output is URL-safe, with no '=' padding and no line breaks. For example, 5 bytes
        // give 7 characters.
        return Base64.encodeToString(input, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Only s and folderPath are turned from null into an empty string. A null filePath is
     * concatenated as is, and Java string concatenation turns it into the text "null".
     */
    public static String concatNullable(String s, String filePath, String folderPath) {
        if (s == null) s = "";
        if (folderPath == null) folderPath = "";
        return s + filePath + folderPath;
    }

    public static Locale getCurrentLocale(Context context) {
        return parseLocale(getLanguageCode(context, getCurrentIndex(context)));
    }

    public static boolean isDevelopmentBuild(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.isDevelopment);
    }

    public static boolean isAvailableForType(Context context, int answerType) {
        int handsFreeAvaliable = AppPreferences.getHandsFreeHidden(context);
        // The stored value acts as two bits: 1 or 3 enables type 2, and 2 or more enables type 3.
        // So 3 enables both, 0 enables neither, and any other answerType returns false.
        switch (answerType) {
            case 2:
                return handsFreeAvaliable == 1 || handsFreeAvaliable == 3;
            case 3:
                return handsFreeAvaliable >= 2;
            default:
                return false;
        }
    }

    // Returns four 0/1 flags for the given type code; the third flag follows the language check for some types.
    public static int[] getFeatureFlags(Context context, int type) {
        // This is evaluated before the switch, so the language check runs even for types whose
        // flags don't use it.
        int isDiffLanguage = !areLanguagesSimilar(context) ? 1 : 0;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 102:
            case 105:
            case 106:
            case 107:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 121:
            case 127:
            case 128:
            case 129:
                return new int[]{1, 1, 1, 1};

            case 23:
            case 24:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 202:
            case 208:
            case 209:
            case 217:
            case 218:
            case 219:
            case 302:
            case 304:
            case 306:
                return new int[]{1, 0, isDiffLanguage, 1};

            case 101:
            case 110:
                return new int[]{1, 1, 1, 0};

            case 201:
            case 301:
                return new int[]{0, 0, 1, 0};

            case 216:
            case 312:
                return new int[]{1, 1, isDiffLanguage, 1};

            case 212:
            case 213:
            case 214:
            case 303:
            case 305:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
                return new int[]{0, 1, isDiffLanguage, 1};

            default:
                return new int[]{0, 0, 0, 0};
        }
    }

    public static long getLatestTime() {
        return AppUtils.getStartOfDay(-1L);
    }

    public static String[] buildStrings(Context context, int languages, int number, int wtype, int ctype, int mtype) {
        return AppUtils.getMediaInfo(context, languages, number, wtype, ctype, mtype, false);
    }

    public static boolean isEligible(int languages, int number) {
        boolean response = false;
        // 209, 304 and 306 need at least 2 languages. 201, 301 and 22 always pass, and everything
        // else needs at least 1.
        switch (number) {
            case 209:
            case 304:
            case 306:
                response = languages >= 2;
                break;
            default:
                switch (number) {
                    case 201:
                    case 301:
                    case 22: response = true;
                        break;
                    default: response = languages >= 1;
                        break;
                }
        }
        return response;
    }

    public static int getDaysRemaining() {
        return AppUtils.getDayNumber(AppUtils.getNetworkTime());
    }

    public static boolean isRestricted(Context context, int number) {
        // This stays true unless the languages are similar and the number is one of 209, 304, 305,
        // 306, 308 or 309.
        boolean response = true;
        if (AppUtils.areLanguagesSimilar(context)) {
            switch (number) {
                case 209:
                case 308:
                case 309:
                    response = false;
                    break;
                default:
                    switch (number) {
                        case 304:
                        case 305:
                        case 306:
                            response = false;
                            break;
                        default:
                            response = true;
                            break;
                    }
                    break;
            }
        }
        return response;
    }

    public static boolean isNotNull(String wordName) {
        return wordName != null;
    }

    public static class ItemBundle {
        public int count;
        public ArrayList<DownloadManager.ListItem> items = new ArrayList<DownloadManager.ListItem>();

        public ItemBundle(int count, ArrayList<DownloadManager.ListItem> items) {
            this.count = count;
            // The list passed in replaces the one the field initializer created, so a null
            // argument leaves items null.
            this.items = items;
        }
    }
}

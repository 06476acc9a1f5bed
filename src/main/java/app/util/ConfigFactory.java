/*
 * Reads typed settings from cached remote-config strings and falls back where they are missing.
 * getString is the single source: the numeric, boolean, JSON and array getters parse its result
 * and swallow format errors, so each getter shown returns a usable value. The tuning and score
 * builders start from the field values of fresh objects and overwrite only the keys the JSON
 * object carries. Many getters only delegate to another getter.
 */
package app.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

import app.model4.GameTuning;
import app.model4.PageSettings;
import app.model4.ScoreThresholds;

/**
 * Remote-config values. Each getter reads its parameter from the remote config cache
 * (AppPreferences.getRemoteConfigJson, one entry per parameter name) and falls back to the
 * default written here when the parameter is missing or cannot be read.
 */
public class ConfigFactory {

    /**
     * Chosen by getStoreLayout from the "store_layout" text.
     */
    public enum LayoutMode {
        STORE_LF_TOP,
        STORE_LF_BOTTOM
    }

    /** Daily goal in minutes per goal level 1 to 4. */
    public static final int[] GOAL_MINUTES = {5, 10, 15, 20};

    /**
     * A null context skips the cache; an empty cached value counts as missing, so "" yields
     * defaultValue.
     */
    public final String getString(Context context, String name, String defaultValue) {
        String value = context != null ? AppPreferences.getRemoteConfigJson(context, name) : null;
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public final int getInt(Context context, String name, int defaultValue) {
        try {
            // The default is passed as text so that a missing value parses back to it. trim
            // accepts " 7 ", while "7.5" or "abc" throws and yields defaultValue.
            return Integer.parseInt(getString(context, name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public final long getLong(Context context, String name, long defaultValue) {
        try {
            return Long.parseLong(getString(context, name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public final boolean getBoolean(Context context, String name, boolean defaultValue) {
        String value = getString(context, name, null);
        // After trimming, only "true" in any case or "1" gives true; any other present value, such
        // as "yes" or "0", gives false rather than the default.
        return value == null ? defaultValue : value.trim().equalsIgnoreCase("true") || value.trim().equals("1");
    }

    public final JSONObject getObject(Context context, String name) {
        String value = getString(context, name, null);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (JSONException ignored) {
            }
        }
        // Missing or malformed JSON yields an empty object, so the opt calls of its readers fall
        // back to their own defaults.
        return new JSONObject();
    }

    public final int[] getIntArray(Context context, String name, int[] defaultValue) {
        String value = getString(context, name, null);
        if (value != null) {
            try {
                JSONArray array = new JSONArray(value);
                int[] result = new int[array.length()];
                for (int i = 0; i < result.length; i++) result[i] = array.getInt(i);
                // An array shorter than the default is rejected: for goal_minutes, "[5,10]" has 2
                // entries against 4, so the default is returned; a longer array is kept. A
                // non-integer element throws and also yields the default.
                if (result.length >= defaultValue.length) return result;
            } catch (JSONException ignored) {
            }
        }
        // Returns a copy, so callers cannot change a shared default array such as GOAL_MINUTES.
        return defaultValue.clone();
    }

    public final long[] getLongArray(Context context, String name, long[] defaultValue) {
        String value = getString(context, name, null);
        if (value != null) {
            try {
                JSONArray array = new JSONArray(value);
                long[] result = new long[array.length()];
                for (int i = 0; i < result.length; i++) result[i] = array.getLong(i);
                // Same length rule as getIntArray: game_timings needs at least 7 values, or all
                // seven defaults are used.
                if (result.length >= defaultValue.length) return result;
            } catch (JSONException ignored) {
            }
        }
        return defaultValue.clone();
    }

    /* Limits and tuning */

    public PageSettings create(Context context) {
        // Starts from PageSettings' own field values, so each key missing from "game_tuning" keeps
        // its default.
        PageSettings settings = new PageSettings();
        JSONObject json = getObject(context, "game_tuning");
        settings.maxHealth = json.optInt("maxHealth", settings.maxHealth);
        settings.lives = json.optInt("lives", settings.lives);
        settings.startDelay = json.optInt("startDelay", settings.startDelay);
        settings.endDelay = json.optInt("endDelay", settings.endDelay);
        settings.speedLevels = json.optInt("speedLevels", settings.speedLevels);
        settings.timeLimitMs = json.optInt("timeLimitMs", settings.timeLimitMs);
        settings.padding = json.optInt("padding", settings.padding);
        settings.margin = json.optInt("margin", settings.margin);
        settings.columns = json.optInt("columns", settings.columns);
        settings.barHeight = json.optInt("barHeight", settings.barHeight);
        settings.pageSize = settings.timeLimitMs;
        return settings;
    }

    public GameTuning build(Context context) {
        // Returns a PageSettings, which the return type shows to be a GameTuning.
        return create(context);
    }

    public GameTuning loadTuning(Context context) {
        return create(context);
    }

    public GameTuning getTuning(Context context) {
        return create(context);
    }

    public GameTuning createTuning(Context context) {
        return create(context);
    }

    public GameTuning getGameTuning(Context context) {
        return create(context);
    }

    public int getMinUnitsPerSession(Context context) {
        return getInt(context, "min_units_per_session", 5);
    }

    public int getMinItemCount(Context context) {
        return getInt(context, "min_review_items", 10);
    }

    /** Items per review ("ir") until the user sets it: the options' reset value, the minimum. */
    public int getDefaultSettingValue(Context context) {
        // With no remote values this is 10, the min_review_items default.
        return getInt(context, "default_setting_value", getMinItemCount(context));
    }

    /**
     * Timings in ms: 0 max pause, 1 initial pause, 2 pause per character, 3 hint pause,
     * 4 pronunciation pause, 5 pause before a game ends, 6 delay before the next screen.
     */
    public long[] getGameValues(Context context) {
        return getLongArray(context, "game_timings", new long[]{3000L, 1000L, 60L, 1500L, 500L, 1000L, 1000L});
    }

    public long[] getTimeouts(Context context) {
        return getGameValues(context);
    }

    /* Daily goal */

    public int resolveMode(Context context, int level) {
        // Remote config may supply more than four entries, which widens the accepted level range.
        int[] minutes = getIntArray(context, "goal_minutes", GOAL_MINUTES);
        // Levels are clamped: with the defaults, level 0 gives 5 minutes and level 9 gives 20.
        if (level < 1) level = 1;
        if (level > minutes.length) level = minutes.length;
        return minutes[level - 1];
    }

    public int getIntValue(Context context, int goal) {
        return resolveMode(context, goal);
    }

    public int getFirstDayOfWeek(Context context) {
        // Without a context, the first day of the default locale is used instead of the
        // configuration's locale.
        int defaultDay = context != null
                ? Calendar.getInstance(context.getResources().getConfiguration().locale).getFirstDayOfWeek()
                : Calendar.getInstance().getFirstDayOfWeek();
        return getInt(context, "first_day_of_week", defaultDay);
    }

    /* Hints */

    public int[] getDefaultHints(Context context) {
        return getIntArray(context, "default_hints", new int[]{3, 3, 0});
    }

    public int[] getHintCounts(Context context) {
        return getDefaultHints(context);
    }

    public ScoreThresholds getScoreThresholds(Context context) {
        ScoreThresholds thresholds = new ScoreThresholds();
        // Each field of ScoreThresholds is an int array that readPair fills in place.
        JSONObject json = getObject(context, "hint_packs");
        readPair(json, "hitBonus", thresholds.hitBonus);
        readPair(json, "missPenalty", thresholds.missPenalty);
        readPair(json, "comboBonus", thresholds.comboBonus);
        readPair(json, "streakBonus", thresholds.streakBonus);
        readPair(json, "perfectBonus", thresholds.perfectBonus);
        readPair(json, "maxBonus", thresholds.maxBonus);
        return thresholds;
    }

    public ScoreThresholds getThresholds(Context context) {
        return getScoreThresholds(context);
    }

    public ScoreThresholds getHintPacks(Context context) {
        return getScoreThresholds(context);
    }

    public static void readPair(JSONObject json, String name, int[] target) {
        JSONArray array = json.optJSONArray(name);
        if (array != null) {
            // Copies at most as many entries as the shorter of the two arrays. An element that is
            // not a number keeps the target's current value: [5,"x"] over {1,2} gives {5,2}.
            for (int i = 0; i < target.length && i < array.length(); i++) target[i] = array.optInt(i, target[i]);
        }
    }

    /* Referral */

    public String getReferralBonus(Context context) {
        return getString(context, "referral_bonus", "50");
    }

    public String getReferBonus(Context context) {
        return getReferralBonus(context);
    }

    public String getRewardText(Context context) {
        return getReferralBonus(context);
    }

    public String getReferralCode(Context context) {
        return getReferralBonus(context);
    }

    public String getConfig(Context context) {
        return getReferralBonus(context);
    }

    /* Store and onboarding offers */

    public LayoutMode getStoreLayout(Context context) {
        // Any value but "bottom", ignoring case, gives STORE_LF_TOP, and so does a missing value.
        return getString(context, "store_layout", "top").equalsIgnoreCase("bottom") ? LayoutMode.STORE_LF_BOTTOM : LayoutMode.STORE_LF_TOP;
    }

    public int getScreenType(Context context) {
        return getInt(context, "premium_screen_type", 1);
    }

    public String getPlanPeriod(Context context) {
        return getString(context, "premium_plan_period", "yearly");
    }

    public boolean isTrial(Context context) {
        return getBoolean(context, "premium_trial", true);
    }

    /** Seconds before the close button of the premium screen shows. */
    public long getCloseDelay(Context context) {
        return getLong(context, "premium_close_delay", 5L);
    }

    /** "" (none), "year_30off", "year_50off" or "6month_50off". */
    public String getOfferVariant(Context context) {
        return getString(context, "offer_variant", "");
    }

    public ArrayList<String> getProductIds(Context context) {
        ArrayList<String> ids = new ArrayList<>();
        // welcome_products is read as a JSON array of product id strings.
        String value = getString(context, "welcome_products", null);
        if (value != null) {
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
            } catch (JSONException ignored) {
                // A partly read list is dropped on a parse error, so the defaults below are used
                // whole.
                ids.clear();
            }
        }
        // Also covers a valid but empty array.
        if (ids.isEmpty()) {
            ids.add("com.fel.all.subscription.1month");
            ids.add("com.fel.all.subscription.12month");
            ids.add("com.fel.premium.lifetime.30off");
        }
        return ids;
    }

    public String getPeriodType(Context context) {
        return getPlanPeriod(context);
    }

    public boolean shouldBuyLifetime(Context context) {
        return getBoolean(context, "welcome_lifetime", false);
    }

    public boolean isEnabled(Context context, String feature) {
        // The feature name is itself the parameter name, and a missing one counts as on.
        return getBoolean(context, feature, true);
    }

    /* Survey */

    /** The survey rating from which the store review is asked for. */
    public int getThreshold(Context context) {
        return getInt(context, "nps_review_threshold", 9);
    }

    public int getNeedAppReadyVisit(Context context) {
        return getInt(context, "nps_visits", 5);
    }

    public int getNeedAppReadyPoint(Context context) {
        return getInt(context, "nps_points", 100);
    }
}

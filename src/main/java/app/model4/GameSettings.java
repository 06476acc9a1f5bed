/*
 * Holds a set of game and app settings in public fields and saves each change through
 * AppPreferences as it is made. Each setter updates its field and then saves the value. Some
 * values are global settings under a key, and some are scene settings keyed by the language id
 * from AppUtils.getLanguageId2. Pitch and volume are game settings with slot numbers 2 and 3.
 * Fields are filled only by the constructors, and nothing here reads the preferences back. Many
 * later methods are second names for the same fields.
 */
package app.model4;

import android.content.Context;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;

public class GameSettings {
    public int soundEffects;
    public float speedRate;
    public float pitch;
    public float volume;
    public int gameMode;
    public int channelId;
    public int guideLevel;
    public int language;
    public int jumpStep;
    public int tryCount;
    public int keyboardMode;
    public long fetchStamp;
    public int displayPoints;
    public int scoreFactor;
    public int repeatSetting;
    /**
     * The default constructor leaves this null; only the full constructor or setTimings give it an
     * array.
     */
    public int[] timings;
    public int streakMax;

    /**
     * guideLevel has no setter, so the value set here changes only through the other constructor.
     */
    public GameSettings() {
        soundEffects = 1;
        speedRate = 0.60f;
        pitch = 1F;
        volume = 1F;
        gameMode = 2;
        channelId = 0;
        guideLevel = 1;
        language = 1;
        jumpStep = 0;
        tryCount = 1;
        keyboardMode = 0;
        fetchStamp = -1L;
        displayPoints = 0;
        streakMax = 0;
        scoreFactor = 0;
        repeatSetting = 1;
    }

    /**
     * Saved as game setting slot 3 under "sr". setPitch also uses "sr" with slot 2, and
     * setSpeedRate uses it as a scene setting; only the slot or the save method sets the three
     * apart.
     */
    public void setVolume(Context context, float volume) {
        this.volume = volume;
        AppPreferences.saveGameSetting(context, AppUtils.getLanguageId2(context), 3, "sr", volume);
    }

    public void setRepeatSetting(Context context, int repeatSetting) {
        this.repeatSetting = repeatSetting;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "rs", repeatSetting);
    }

    public void setTimings(Context context, int[] timings) {
        // Keeps the caller's array itself, not a copy, so later changes to that array show up
        // through getTimings.
        this.timings = timings;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "t", timings);
    }

    public void setSoundEffects(Context context, int soundEffects) {
        this.soundEffects = soundEffects;
        // A global setting, not tied to the language id, like channelId, displayPoints and
        // fetchStamp.
        AppPreferences.saveGlobalSetting(context, "so", soundEffects);
    }

    public void setStreakMax(Context context, int streakMax) {
        this.streakMax = streakMax;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "sm", streakMax);
    }

    public void setTryCount(Context context, int tryCount) {
        this.tryCount = tryCount;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "tr", tryCount);
    }

    public void setFetchStamp(Context context, long fetchStamp) {
        this.fetchStamp = fetchStamp;
        AppPreferences.saveGlobalSetting(context, "fs", fetchStamp);
    }

    public void setSpeedRate(Context context, float speedRate) {
        this.speedRate = speedRate;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "sr", speedRate);
    }

    public void setPitch(Context context, float pitch) {
        this.pitch = pitch;
        AppPreferences.saveGameSetting(context, AppUtils.getLanguageId2(context), 2, "sr", pitch);
    }

    /**
     * Reports 0 in place of 1 when AppUtils.hasDescriptor4 is false; every other stored value
     * passes through. E.g. tryCount 1 gives 0 without it and 1 with it, while tryCount 2 gives 2
     * either way. The field itself does not change.
     */
    public int effectiveTryCount(Context context) {
        if (tryCount == 1 && !AppUtils.hasDescriptor4(context)) return 0;
        return tryCount;
    }

    public void setChannelId(Context context, int channelId) {
        this.channelId = channelId;
        AppPreferences.saveGlobalSetting(context, "ch", channelId);
    }

    public void setDisplayPoints(Context context, int displayPoints) {
        this.displayPoints = displayPoints;
        AppPreferences.saveGlobalSetting(context, "dp", displayPoints);
    }

    public void setScoreFactor(Context context, int scoreFactor) {
        this.scoreFactor = scoreFactor;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "sf", scoreFactor);
    }

    public void setGameMode(Context context, int gameMode) {
        this.gameMode = gameMode;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "go", gameMode);
    }

    public void setJumpStep(Context context, int jumpStep) {
        this.jumpStep = jumpStep;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "js", jumpStep);
    }

    public void setKeyboardMode(Context context, int keyboardMode) {
        this.keyboardMode = keyboardMode;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "kb", keyboardMode);
    }

    public void setLanguage(Context context, int language) {
        this.language = language;
        AppPreferences.saveSceneSetting(context, AppUtils.getLanguageId2(context), "la", language);
    }

    /**
     * The lifeSlots parameter fills streakMax. The array t is stored as it is.
     */
    public GameSettings(int soundEffects, float speedRate, float pitch, float volume,
                        int gameMode, int channelId, int guideLevel, int language,
                        int jumpStep, int lifeSlots, int tryCount, int keyboardMode,
                        long fetchStamp, int displayPoints, int scoreFactor, int repeatSetting, int[] t) {
        this.soundEffects = soundEffects;
        this.speedRate = speedRate;
        this.pitch = pitch;
        this.volume = volume;
        this.gameMode = gameMode;
        this.channelId = channelId;
        this.guideLevel = guideLevel;
        this.language = language;
        this.jumpStep = jumpStep;
        this.streakMax = lifeSlots;
        this.tryCount = tryCount;
        this.keyboardMode = keyboardMode;
        this.fetchStamp = fetchStamp;
        this.displayPoints = displayPoints;
        this.scoreFactor = scoreFactor;
        this.repeatSetting = repeatSetting;
        this.timings = t;
    }

    /**
     * Passes progress where the setters pass the language id and saves points under "ir".
     */
    public void saveRecord(Context ctx, int progress, int points) {
        AppPreferences.saveSceneSetting(ctx, progress, "ir", points);
    }

    public int getChannelId() {
        return channelId;
    }

    public int getDisplayPoints() {
        return displayPoints;
    }

    public int getScoreFactor() {
        return scoreFactor;
    }

    public int getGameMode() {
        return gameMode;
    }

    public int resolveGameMode(Context ctx) {
        // Maps the stored gameMode. getGoalValue maps a level the caller gives.
        return mapGameMode(ctx, gameMode);
    }

    public int mapGameMode(Context context, int level) {
        // Builds a new ConfigFactory on each call and returns what its resolveMode gives for the
        // level.
        return new ConfigFactory().resolveMode(context, level);
    }

    public int getJumpStep() {
        return jumpStep;
    }

    public int getKeyboardMode() {
        return keyboardMode;
    }

    public int getLanguage() {
        return language;
    }

    public float getVolume() {
        return volume;
    }

    public int getRepeatSetting() {
        return repeatSetting;
    }

    public int[] getTimings() {
        return timings;
    }

    public int getSoundEffects() {
        return soundEffects;
    }

    public int getStreakMax() {
        return streakMax;
    }

    public long getFetchStamp() {
        return fetchStamp;
    }

    public float getSpeedRate() {
        return speedRate;
    }

    public float getPitch() {
        return pitch;
    }

    public void saveRecordPair(Context ctx, int progress, int version, int left, int right) {
        // Saves left and right together under "ir", with progress and version as the leading
        // arguments.
        AppPreferences.saveSetting(ctx, progress, version, "ir", left, right);
    }

    /*
     * The settings under the names their callers use. Keys: "so" sound effects, "sr" speed, "go"
     * daily goal level, "ch" child channel, "la" articles, "js" just to speak, "sm" stress marks,
     * "tr" transliteration, "kb" keyboard, "fs" font size, "dp" ad personalisation, "sf" extra
     * signs, "rs" reminder, "t" reminder time.
     */

    public float getSrSetting() {
        return speedRate;
    }

    public int getChSetting() {
        return channelId;
    }

    public int getLaSetting() {
        return language;
    }

    public int getJsSetting() {
        return jumpStep;
    }

    public int getSmSetting() {
        return streakMax;
    }

    public int getTrSetting(Context context) {
        // Goes through effectiveTryCount, so it can read 0 where the field holds 1.
        // getDisplayMode, getLookWay and getTranslationMode do the same.
        return effectiveTryCount(context);
    }

    public int getKbSetting() {
        return keyboardMode;
    }

    public long getFsSetting() {
        return fetchStamp;
    }

    public int getDpSetting() {
        return displayPoints;
    }

    public int getGuideLevel() {
        return guideLevel;
    }

    /** The child channel decides which topics show, so the dashboard rebuilds when it changes. */
    public int getAppId() {
        return channelId;
    }

    public int getAgeGroup() {
        // Reads the same field as getChannelId and getAppId.
        return channelId;
    }

    public int getCounter() {
        return jumpStep;
    }

    public void setCounter(Context context, int value) {
        // Delegates so the new value is also saved, not just held in the field.
        setJumpStep(context, value);
    }

    public int getInputMode() {
        // getInputMode, getKind and getOrientationMode all return keyboardMode.
        return keyboardMode;
    }

    /** Keyboard mode 1 keeps the screens in portrait. */
    public int getKind() {
        return keyboardMode;
    }

    public int getOrientationMode() {
        return keyboardMode;
    }

    /**
     * Just to speak ("js"). With it or the transliteration (getDisplayMode 1) on, the word card
     * leaves out the phoneme transcription (wpActivity.getChoice).
     */
    public int getMode() {
        return jumpStep;
    }

    public int getDisplayMode(Context context) {
        return effectiveTryCount(context);
    }

    public int getLookWay(Context context) {
        return effectiveTryCount(context);
    }

    public int getTranslationMode(Context context) {
        return effectiveTryCount(context);
    }

    public int getQuestionMode() {
        // getQuestionMode, getExtraTestLevel and getSearchMode all return scoreFactor.
        return scoreFactor;
    }

    public int getExtraTestLevel() {
        return scoreFactor;
    }

    public int getSearchMode() {
        return scoreFactor;
    }

    public int getType() {
        // Returns guideLevel, which can be set only through the full constructor.
        return guideLevel;
    }

    public int getGoal() {
        return gameMode;
    }

    public void setGoal(Context context, int goal) {
        // Stores the goal in gameMode and saves it as a scene setting.
        setGameMode(context, goal);
    }

    public int getGoalValue(Context context, int level) {
        // Maps any level through ConfigFactory without touching the stored goal.
        return mapGameMode(context, level);
    }

    public int getGoalMinutes(Context context) {
        // Maps the stored goal, the same as getDailyGoalMinutes and resolveGameMode.
        return resolveGameMode(context);
    }

    public int getDailyGoalMinutes(Context context) {
        return resolveGameMode(context);
    }

    public int getReminderState() {
        return repeatSetting;
    }

    public void setReminderState(Context context, int state) {
        // Stores the state in repeatSetting and saves it as a scene setting.
        setRepeatSetting(context, state);
    }

    public int[] getReminderTime() {
        return timings;
    }

    public void setReminderTime(Context context, int[] time) {
        // Keeps the caller's array, not a copy, and saves it as a scene setting.
        setTimings(context, time);
    }

    public void setWordsPronunciationSpeed(Context context, float speed) {
        // Word speed is stored in pitch and saved as game setting slot 2.
        setPitch(context, speed);
    }

    public void setSentencePronunciationSpeed(Context context, float speed) {
        // Sentence speed is stored in volume and saved as game setting slot 3.
        setVolume(context, speed);
    }
}

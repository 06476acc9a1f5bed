/*
 * Builds ordered task lists for alphabet and lesson games from the local Media database, using
 * topicId, subtopicId, userId and gameType from the parent class. buildTaskSlots reads task types
 * with their counts, and for gameType 4 it turns them into a schedule that spreads a number of
 * items over the types in rounds. buildLessonItems and buildItemsFromIds walk that schedule and
 * pair each type with lesson words. buildSingleMediaTasks and buildMultiMediaTasks produce
 * AbcGamesData lists for one media entry or for the ids in mediaIds. These two builders share the
 * media and taskCount fields, and the final 117 task of the multi-media list carries whatever
 * media currently holds.
 */
package app.lesson.games;

import android.database.Cursor;
import android.os.Bundle;

import com.norvotix.activities.baseGames.AbstractActivity;

import app.database.AlphabetDatabase;
import app.obteno.MediaQueries;
import app.util.AppUtils;

import abcdata.AbcGamesData;
import app.model.MediaItem;

import tasks.TaskSlot;

import app.model.AlphabetLevelData;
import levels.LessonWord;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class MediaGameActivity extends AbstractActivity {
    /**
     * Set to true by buildLessonItems when it adds a 121 item; nothing here sets it back to false.
     */
    public boolean hasSpecialTask;
    /**
     * Assigned from the first row in buildSingleMediaTasks and also handed to the closing 117 task
     * of buildMultiMediaTasks.
     */
    public MediaItem media;
    /**
     * Joined into an SQL IN list by buildMultiMediaTasks, so it must be non-null before that call.
     */
    public String[] mediaIds;
    /**
     * Both media builders reset it to zero and then count only some of the task types they add.
     */
    public int taskCount = 0;

    /**
     * Each Media row of type 2 flagged InfoN2 = 1 becomes a slot whose type id is MediaID + 100
     * and whose count is InfoN1. For gameType 2 the slots are returned as read. For gameType 4 the
     * result is a schedule where a slot appears once per item it takes, except 105, which stands
     * for up to ten items at once. Any other gameType adds no rows and returns an empty list.
     */
    public final ArrayList<TaskSlot> buildTaskSlots(int totalItems) {
        ArrayList<TaskSlot> slots = new ArrayList<>();
        Cursor cursor = AlphabetDatabase.getInstance(this).rawQuery("Select MediaID, InfoN1 from Media where TypeID = 2 and InfoN2 = 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Records the current row's MediaID as a Crashlytics custom key, so a crash
                    // report shows the last row read.
                    FirebaseCrashlytics.getInstance().setCustomKey("rudsfldsds", cursor.getInt(0) + " ");
                    // Under gameType 4 the types 101 and 121 are left out.
                    if (gameType == 2 || (gameType == 4 && (cursor.getInt(0) + 100 != 101 && cursor.getInt(0) + 100 != 121)))
                        slots.add(new TaskSlot(cursor.getInt(0) + 100, cursor.getInt(1)));

                }
            }
            cursor.close();
        }
        if (gameType == 4) {
            // Shuffling first randomises the order of the other slots before the 105 slot is
            // swapped to the end.
            Collections.shuffle(slots);
            // Moves the 105 slot to the end of the list
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).getTypeId() == 105) {
                    TaskSlot buff = slots.get(i);
                    slots.set(i, slots.get(slots.size() - 1));
                    slots.set(slots.size() - 1, buff);
                }
            }
            ArrayList<TaskSlot> scoreList = new ArrayList<>();
            // The divisor counts every slot except the 105 slot placed last. blocksPerSlot is the number of
            // five-item blocks each such slot would get from about two thirds of the items. For
            // example, 30 items over 3 such slots gives 30 * 0.66 / 3 / 5 = 1.32.
            float blocksPerSlot = (totalItems * 0.66f / (slots.size() - 1));
            blocksPerSlot = blocksPerSlot / 5;
            int lastItemCount;
            int countForCurrentType;
            // Math.round(x + 0.49f) rounds a positive x up, as a ceiling would. With blocksPerSlot 1.32 it
            // gives 2, so each slot is repeated 5 times per round over 2 rounds. With 10 items
            // over 3 slots, blocksPerSlot 0.44 gives 1, so this branch applies.
            if (Math.round(blocksPerSlot + 0.49f) <= 1) {
                // Each slot takes the floor of items per slot. With 10 items over 3 slots that is
                // 3, and since 10 / 3 rounds up to 4, lastItemCount becomes 2 so a second round
                // takes the remainder.
                countForCurrentType = (int) (totalItems / (float) (slots.size() - 1));
                if (Math.round(totalItems / (float) (slots.size() - 1) + 0.49f) > countForCurrentType)
                    lastItemCount = 2;

                else
                    lastItemCount = 1;
            } else {
                // Here each slot takes a block of five per round, over as many rounds as
                // blocksPerSlot rounds up to.
                countForCurrentType = 5;
                lastItemCount = Math.round(totalItems * 0.66f / (slots.size() - 1) / 5 + 0.49f);
            }

            // Spreads the items over the slots in one or more rounds; the last round takes the remainder
            int itemCount = 0;
            int itemCurrentCount = 0;
            for (int k = 0; k < lastItemCount; k++) {
                if (lastItemCount >= 2)
                    if (k == lastItemCount - 1) {
                        // The last of two or more rounds splits what is left evenly. In the
                        // 30-item case, round one uses 15 items from three slots at five each plus
                        // 10 for the 105 slot, so this gives (30 - 25) / 3 = 1. With 10 items it
                        // gives (10 - 9) / 3 = 0, yet one slot still takes the tenth item because
                        // the count is compared only after adding.
                        countForCurrentType = (totalItems - itemCount) / (slots.size() - 1);
                    }

                // Shuffling all but the last entry keeps the 105 slot after the others in every
                // round.
                Collections.shuffle(slots.subList(0, slots.size() - 1));
                for (int i = 0; i < slots.size(); i++) {
                    // Once itemCount reaches totalItems, the remaining iterations add nothing.
                    if (itemCount < totalItems) {
                        if (slots.get(i).getTypeId() == 105) {
                            // The 105 slot is added only while at least five items remain, and
                            // then it accounts for up to ten. In the 30-item case its second turn
                            // sees only 2 left and is skipped. buildItemsFromIds consumes words by
                            // the same rule.
                            if (!(totalItems - itemCount < 5)) {
                                itemCount += Math.min(totalItems - itemCount, 10);
                                scoreList.add(slots.get(i));
                            }
                        } else {
                            itemCount += 1;
                            scoreList.add(slots.get(i));
                            itemCurrentCount++;
                            // Stepping i back repeats the same slot until it has been added
                            // countForCurrentType times in a row; the counter then resets for the
                            // next slot.
                            if (itemCurrentCount < countForCurrentType)
                                i -= 1;
                            else
                                itemCurrentCount = 0;
                        }
                    }
                }
            }
            return scoreList;
        } else

            return slots;

    }

    /**
     * Reads the type 9 Media row whose id is subtopicId in the user's language and builds a fixed
     * sequence for it. The sequence is types 110, 3, 4 and 5 in "c" mode, then types 2 to 5 in "s"
     * mode when the item has a sound character, then 127, an optional 128, an optional 129 and a
     * closing 117.
     */
    public ArrayList<AbcGamesData> buildSingleMediaTasks() {
        ArrayList<AbcGamesData> currentTasks = new ArrayList<>();
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID " +
                "from Media where LanguageID = " + userId + " and TypeID = 9 and MediaID = " + subtopicId + " order by OrderID ASC";
        FirebaseCrashlytics.getInstance().setCustomKey("vkneorneorv", "2. " + query);
        Cursor mainCursor = AlphabetDatabase.getInstance(this).rawQuery(query);
        if (mainCursor != null) {
            if (mainCursor.getCount() > 0) {
                mainCursor.moveToFirst();
                // Only the first row is used. An empty InfoS2 gives a space character, and the
                // InfoS5 column is read whenever InfoS4 is empty.
                media = new MediaItem(mainCursor.getInt(mainCursor.getColumnIndex("MediaID")), mainCursor.getString(mainCursor.getColumnIndex("InfoS1")), AppUtils.getInitialChar(mainCursor.getString(mainCursor.getColumnIndex("InfoS1"))),
                        mainCursor.getString(mainCursor.getColumnIndex("InfoS2")).isEmpty() ? ' ' : mainCursor.getString(mainCursor.getColumnIndex("InfoS2")).charAt(0), mainCursor.getString(mainCursor.getColumnIndex(mainCursor.getString(mainCursor.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")), mainCursor.getString(mainCursor.getColumnIndex("InfoS6")), mainCursor.getInt(mainCursor.getColumnIndex("ParentMediaID")));
                FirebaseCrashlytics.getInstance().setCustomKey("tag", mainCursor.getInt(0) + " " + mainCursor.getString(1) + " " + mainCursor.getString(2) + " " + mainCursor.getString(3) + " " + mainCursor.getString(4));
            }
            mainCursor.close();
        }
        taskCount = 0;
        // media is a field, so when the query returns no row this check sees whatever value it
        // held before.
        if (media != null) {
            ArrayList<AbcGamesData> alphabetLevelList = new ArrayList<>();
            alphabetLevelList.add(new AbcGamesData(110, "c"));
            alphabetLevelList.add(new AbcGamesData(3, "c"));
            alphabetLevelList.add(new AbcGamesData(4, "c"));
            alphabetLevelList.add(new AbcGamesData(5, "c"));
            if (media.getSoundChar() != ' ') {
                alphabetLevelList.add(new AbcGamesData(2, "s"));
                alphabetLevelList.add(new AbcGamesData(3, "s"));
                alphabetLevelList.add(new AbcGamesData(4, "s"));
                alphabetLevelList.add(new AbcGamesData(5, "s"));
            }
            alphabetLevelList.add(new AbcGamesData(127));
            // Here taskCount counts only 127, 128 and 129; the letter tasks and 117 do not add to
            // it.
            taskCount++;
            if (media.getCategory().equalsIgnoreCase("vowel") || media.getCategory().equalsIgnoreCase("cons")) {
                alphabetLevelList.add(new AbcGamesData(128));
                taskCount++;
            }
            MediaQueries mediaQueries = new MediaQueries();
            // The media's InfoN1 is turned into a string and parsed back to an int to look up the
            // word in the user's language.
            String langWordId = mediaQueries.getInfoN1(this, media.getId()) + "";
            String word = mediaQueries.getWordTranslation(this, userId, Integer.parseInt(langWordId));
            // 129 is added only when splitByLetters gives a non-null split for the word, the
            // media's letter and its sound character.
            if (new MediaQueries().splitByLetters(word, media.getLetter(), media.getSoundChar()) != null) {
                alphabetLevelList.add(new AbcGamesData(129));
                taskCount++;
            }

            alphabetLevelList.add(new AbcGamesData(117));
            // Each template's type id and mode are copied into a full entry that carries topic,
            // subtopic, gameType and media.
            for (AbcGamesData item : alphabetLevelList) {
                currentTasks.add(new AbcGamesData(topicId, subtopicId, item.getTypeId(),
                        gameType, item.getMode(), media));
            }
        }
        return currentTasks;
    }

    public ArrayList<AbcGamesData> buildMultiMediaTasks() {
        ArrayList<AbcGamesData> currentTasks = new ArrayList<>();
        String subQuery = "";
        // For example, ids {"12", "15"} give "12, 15".
        for (int i = 0; i < mediaIds.length; i++) {
            subQuery += mediaIds[i];
            if (i < mediaIds.length - 1)
                subQuery += ", ";
        }

        // Keeps only ids whose parent's parent is a type 5 Media row with InfoN1 = 1 in the user's
        // language.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID " +
                "from Media where ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + userId + " and TypeID = 5 and InfoN1 = 1)) " +
                " and MediaID in (" + subQuery + ")";
        FirebaseCrashlytics.getInstance().setCustomKey("vkneorneorv", "2. " + query);
        Cursor mainCursor = AlphabetDatabase.getInstance(this).rawQuery(query);
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        if (mainCursor != null) {
            if (mainCursor.getCount() > 0) {
                mainCursor.moveToFirst();
                for (; !mainCursor.isAfterLast(); mainCursor.moveToNext()) {
                    MediaItem mItem = new MediaItem(mainCursor.getInt(mainCursor.getColumnIndex("MediaID")), mainCursor.getString(mainCursor.getColumnIndex("InfoS1")), AppUtils.getInitialChar(mainCursor.getString(mainCursor.getColumnIndex("InfoS1"))),
                            mainCursor.getString(mainCursor.getColumnIndex("InfoS2")).isEmpty() ? ' ' : mainCursor.getString(mainCursor.getColumnIndex("InfoS2")).charAt(0), mainCursor.getString(mainCursor.getColumnIndex(mainCursor.getString(mainCursor.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")), mainCursor.getString(mainCursor.getColumnIndex("InfoS6")), mainCursor.getInt(mainCursor.getColumnIndex("ParentMediaID")));
                    mediaItems.add(mItem);
                    FirebaseCrashlytics.getInstance().setCustomKey("tag", mainCursor.getInt(0) + " " + mainCursor.getString(1) + " " + mainCursor.getString(2) + " " + mainCursor.getString(3) + " " + mainCursor.getString(4));
                }
            }
            mainCursor.close();
        }


        taskCount = 0;


        for (MediaItem item : mediaItems) {
            // Mode is "c" when nextInt(2) returns 1, about half the time, and always for items
            // without a sound character; otherwise it is "s".
            AbcGamesData data = new AbcGamesData(topicId, subtopicId, 5, gameType, new Random().nextInt(2) == 1 || item.getSoundChar() == ' ' ? "c" : "s", item);
            currentTasks.add(data);
        }


        // Only the type 5 tasks exist at this point, so the whole list is shuffled.
        Collections.shuffle(currentTasks);
        for (MediaItem item : mediaItems) {
            currentTasks.add(new AbcGamesData(topicId, subtopicId, 111, gameType, "c", item));
            taskCount++;
        }
        // The window is the last mediaItems.size() entries, which are exactly the 111 tasks just
        // added, so the type 5 block keeps its order.
        Collections.shuffle(currentTasks.subList(currentTasks.size() - mediaItems.size(), currentTasks.size()));

        ArrayList<MediaItem> soundList = new ArrayList<>();
        for (MediaItem item : mediaItems) {
            if (item.getSoundChar() != ' ')
                soundList.add(item);
        }


        Collections.shuffle(soundList);
        if (!soundList.isEmpty()) {
            // One 113 task covers every item with a sound character, in shuffled order, and is
            // added only when there is at least one such item.
            currentTasks.add(new AbcGamesData(topicId, subtopicId, 113, gameType, "s", soundList));
            taskCount++;
        }


        for (MediaItem item : mediaItems) {
            currentTasks.add(new AbcGamesData(topicId, subtopicId, 127, gameType, "c", item));
            taskCount++;
        }

        ArrayList<MediaItem> vowellList = new ArrayList<>();
        // Same window: the last mediaItems.size() entries are the 127 tasks just added.
        Collections.shuffle(currentTasks.subList(currentTasks.size() - mediaItems.size(), currentTasks.size()));
        for (MediaItem item : mediaItems) {
            if (item.getCategory().equalsIgnoreCase("vowel") || item.getCategory().equalsIgnoreCase("cons")) {
                vowellList.add(item);
            }
        }
        Collections.shuffle(vowellList);
        if (!vowellList.isEmpty()) {
            // 112 gets the items whose category is vowel or cons, ignoring case.
            currentTasks.add(new AbcGamesData(topicId, subtopicId, 112, gameType, "c", vowellList));
            taskCount++;
        }


        // 114 is always added and carries every item, even when the query returned none. In this
        // method taskCount covers 111, 113, 127, 112, 114 and 129, but not type 5 or 117.
        currentTasks.add(new AbcGamesData(topicId, subtopicId, 114, gameType, "c", mediaItems));
        taskCount++;
        int firstWordTask = currentTasks.size();

        for (MediaItem item : mediaItems) {
            MediaQueries mediaQueries = new MediaQueries();
            String langWordId = mediaQueries.getInfoN1(this, item.getId()) + "";
            String word = mediaQueries.getWordTranslation(this, userId, Integer.parseInt(langWordId));
            String[] outLined = new MediaQueries().splitByLetters(word, item.getLetter(), item.getSoundChar());


            // A word task needs both a non-empty translation and a non-null letter split.
            if (!word.isEmpty() && outLined != null) {
                currentTasks.add(new AbcGamesData(topicId, subtopicId, 129, gameType, "s", item));
                taskCount++;
            }
        }

        // The window covers only the 129 tasks just added, and leaves the entries before them as
        // they are.
        Collections.shuffle(currentTasks.subList(firstWordTask, currentTasks.size()));

        // The list closes with 117 built on the media field, not on one of the queried items.
        currentTasks.add(new AbcGamesData(topicId, subtopicId, 117, gameType, "s", media));
        return currentTasks;
    }

    /**
     * Gets the topic's words and walks the slots built for that word count. For each slot it adds
     * up to the slot's count of items, each pointing at one word plus the whole list. Reshuffling
     * the list for every slot lets consecutive slots draw different words.
     */
    public ArrayList<AlphabetLevelData> buildLessonItems() {
        ArrayList<AlphabetLevelData> scoreList = new ArrayList<>();

        MediaQueries mediaQueries = new MediaQueries();

        ArrayList<LessonWord> lessonWordList = mediaQueries.getTopicWords(this, topicId, subtopicId);
        int specialTaskCount = 0;
        for (TaskSlot type : buildTaskSlots(lessonWordList.size())) {
            FirebaseCrashlytics.getInstance().setCustomKey("rudsfldsds", type.getTypeId() + " " + lessonWordList.size());
            if (type.getTypeId() != 121) {
                Collections.shuffle(lessonWordList);
                int countForCurrentType = type.getCount();

                for (int i = 0; i < countForCurrentType; i++) {
                    // Counts beyond the list size are cut off; for example, a count of 5 with 3
                    // words adds 3 items.
                    if (i < lessonWordList.size()) {
                        scoreList.add(new AlphabetLevelData(topicId, subtopicId, type.getTypeId(),
                                gameType, lessonWordList, lessonWordList.get(i), null));
                    }
                }
            } else {
                // For type 121 it looks for type 16 rows under the type 11 entry of this subtopic
                // in the language from getLanguageId2; one row is enough.
                String query = "Select MediaID From Media Where TypeID = 16 and ParentMediaID in (select MediaID from Media where LanguageID = " + AppUtils.getLanguageId2(this) + " and TypeID = 11 and ParentMediaID = " + subtopicId + ")";

                Cursor cursor = AlphabetDatabase.getInstance(this).rawQuery(query);

                if (cursor != null) {
                    if (cursor.getCount() > 0 && !lessonWordList.isEmpty()) {
                        // The word used is whichever is first after the most recent shuffle.
                        LessonWord firstWord = lessonWordList.get(0);
                        hasSpecialTask = true;
                        scoreList.add(new AlphabetLevelData(topicId, subtopicId, type.getTypeId(),
                                gameType, lessonWordList, firstWord, null));
                        specialTaskCount = 1;
                    }
                    cursor.close();
                }
            }
        }

        // The first item and a special 121 item at the end stay in place. A topic without lesson
        // words gives an empty list, which is left as it is.
        if (!scoreList.isEmpty())
            Collections.shuffle(scoreList.subList(1, scoreList.size() - specialTaskCount));
        return scoreList;
    }

    /**
     * Fetches words for the given ids and walks the slots built for that count with a single
     * index, so each word is used at most once. The walk stops as soon as the words run out.
     */
    public ArrayList<AlphabetLevelData> buildItemsFromIds(ArrayList<String> ids) {
        ArrayList<AlphabetLevelData> exportList = new ArrayList<>();
        MediaQueries mediaQueries = new MediaQueries();
        ArrayList<LessonWord> generalList = mediaQueries.getRandomMediaItems(this, ids);
        ArrayList<TaskSlot> slots = buildTaskSlots(generalList.size());
        int index = 0;
        for (int k = 0; k < slots.size(); k++) {
            if (index >= generalList.size())
                break;
            int type = slots.get(k).getTypeId();
            if (type == 105) {
                ArrayList<LessonWord> itemList = new ArrayList<>();
                // A 105 slot takes the next ten words at most as one item. With 30 words and index
                // 15 it takes words 15 to 24 and moves index to 25.
                int counter = Math.min(generalList.size() - index, 10);
                int end = index + counter;

                for (int i = index; i < end; i++) {
                    itemList.add(generalList.get(i));
                }
                index = end;
                FirebaseCrashlytics.getInstance().setCustomKey("fkdmfkvd", type + " f: " + itemList.isEmpty());
                if (!itemList.isEmpty())
                    exportList.add(new AlphabetLevelData(topicId, subtopicId, type, gameType, itemList, (LessonWord) itemList.get(0), null));
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("fkdmfkvd", type + " " + index + " " + generalList.size() + " " + generalList.get(index).getText());
                // Every other slot takes one word, while the item also sees the whole list.
                exportList.add(new AlphabetLevelData(topicId, subtopicId, type, gameType, generalList, generalList.get(index), null));
                index++;
            }
        }
        return exportList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the parent's onCreate; none of the builders run here.
        super.onCreate(savedInstanceState);
    }


}

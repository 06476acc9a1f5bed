/*
 * Runs a daily five-letter word challenge for each user and course. It keeps one local SQLite
 * "progress" row (games played, games guessed, streak, a six-slot count of winning attempts, last
 * day, last word and last guesses) and a "words" table that maps day numbers to word IDs, and it
 * syncs both with Firebase. refreshChallenge decides whether to fetch a month of words through
 * downloadChallengeWords, which parses them and passes them to insertChallengeWords on a worker
 * thread; that thread asks for the following month when getWordId still finds no playable word,
 * and otherwise signals onDataReady. saveProgress and saveLastWord write the local row with sync
 * set to 0; downloadProgress then merges newer Firestore documents into that row and calls
 * uploadProgress, which pushes unsynced rows and marks them synced. All callbacks go through the
 * one Listener kept in a ListenerHolder.
 */
package app.challenge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.norvotix.french6000.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.database.ChallengeDatabase;
import app.model2.ItemGroup;
import app.model2.LabeledCount;
import app.model2.LevelInfo;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.Timestamp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

public class ChallengeProgressManager
{
	/**
	 * Callbacks for the challenge flow; every call site first checks that both the holder and its
	 * listener are non-null.
	 */
	public interface Listener
	{
		/**
		 * Called by refreshChallenge when the stored words are current and no download starts.
		 */
		void onAlreadyPlayed();

		/**
		 * The message may be an empty string (insertChallengeWords with no words), a resource
		 * string or a Firebase error message.
		 */
		void onError(String message);

		/**
		 * Invoked from the worker thread started in insertChallengeWords, not from the thread that
		 * requested the data.
		 */
		void onDataReady();

		/**
		 * Called by refreshChallenge just before downloadChallengeWords starts.
		 */
		void onNewChallenge();
	}

	/**
	 * Mutable box for the listener, so the listener can be swapped through setListener while the
	 * holder itself stays the same object.
	 */
	public static class ListenerHolder
	{
		public Listener listener;

		public static Listener getListenerOf(ListenerHolder o)
		{
			return o.listener;
		}

		public static Listener setListenerOf(ListenerHolder o, Listener v)
		{
			o.listener = v;
			return v;
		}
	}

	/**
	 * Returns {played, guessed, inRow} from the current user's progress row for the current
	 * course; all three stay 0 when the context is null or no row exists.
	 */
	public int[] getStats(Context inActivity)
	{
		int[] result = new int[3];
		if(inActivity != null)
		{
			// The local user key is the current user database file name without ".db", for example
			// "user42.db" becomes "user42"; the other local reads and writes use the same key.
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			String query = "Select * from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
			Cursor cursor = ChallengeDatabase.getInstance(inActivity).rawQuery(query);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					result[0] = cursor.getInt(cursor.getColumnIndex("played"));
					result[1] = cursor.getInt(cursor.getColumnIndex("guessed"));
					result[2] = cursor.getInt(cursor.getColumnIndex("inRow"));
				}
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the six winning-attempt counters try1..try6 in order; the list is empty only when
	 * the context is null.
	 */
	public ArrayList<Integer> getTries(Context inActivity)
	{
		ArrayList<Integer> result = new ArrayList<>();
		if(inActivity != null)
		{
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			String query = "Select * from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
			Cursor cursor = ChallengeDatabase.getInstance(inActivity).rawQuery(query);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					result.add(cursor.getInt(cursor.getColumnIndex("try1")));
					result.add(cursor.getInt(cursor.getColumnIndex("try2")));
					result.add(cursor.getInt(cursor.getColumnIndex("try3")));
					result.add(cursor.getInt(cursor.getColumnIndex("try4")));
					result.add(cursor.getInt(cursor.getColumnIndex("try5")));
					result.add(cursor.getInt(cursor.getColumnIndex("try6")));
				}
				cursor.close();
			}

			// Gives callers six zeros when there is no progress row, so indices 0..5 are always
			// valid for a non-null context.
			if(result.isEmpty())
			{
				for(int i = 0; i < 6; i++)
				{
					result.add(0);
				}
			}
		}

		return result;
	}


	/**
	 * Records one finished game. inTryNumber 1..6 is the attempt on which the word was guessed,
	 * and 0 or less means it was not guessed. A value above 6 still counts as guessed but has no
	 * histogram slot. The row is updated or created, marked unsynced, and then a download and
	 * merge runs.
	 */
	public void saveProgress(Context inActivity, int inWordID, int inTryNumber, List<String> inTries)
	{
		final String PLAYED = "played";
		final String GUESSED = "guessed";
		final String IN_ROW = "inRow";
		final String TRY_1 = "try1";
		final String TRY_2 = "try2";
		final String TRY_3 = "try3";
		final String TRY_4 = "try4";
		final String TRY_5 = "try5";
		final String TRY_6 = "try6";
		final String LAST_DAY = "lastDay";

		ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
		String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
		int tempCourseID = AppUtils.getLanguageId2(inActivity);
		int tempDay = AppUtils.getDaysRemaining();

		// These defaults describe a first game when no progress row exists yet.
		int playedCount = 1;
		int guessedCount = inTryNumber > 0 ? 1 : 0;
		int inRow = 1;
		int[] tries = new int[6];
		boolean rowExists = false;

		String triesToSave = joinTries(inTries);

		String query = "Select * from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
		Cursor cursor = database.rawQuery(query);
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				rowExists = true;
				cursor.moveToFirst();
				playedCount = cursor.getInt(cursor.getColumnIndex(PLAYED)) + 1;
				guessedCount = cursor.getInt(cursor.getColumnIndex(GUESSED)) + (inTryNumber > 0 ? 1 : 0);

				int tempLastDay = cursor.getInt(cursor.getColumnIndex(LAST_DAY));
				// The streak grows only when the stored lastDay is exactly one day before today:
				// lastDay 100, today 101, inRow 4 gives 5; lastDay 99 gives 1, and a second save
				// on day 100 also gives 1.
				inRow = (tempDay - tempLastDay == 1) ? cursor.getInt(cursor.getColumnIndex(IN_ROW)) + 1 : 1;

				tries[0] = cursor.getInt(cursor.getColumnIndex(TRY_1));
				tries[1] = cursor.getInt(cursor.getColumnIndex(TRY_2));
				tries[2] = cursor.getInt(cursor.getColumnIndex(TRY_3));
				tries[3] = cursor.getInt(cursor.getColumnIndex(TRY_4));
				tries[4] = cursor.getInt(cursor.getColumnIndex(TRY_5));
				tries[5] = cursor.getInt(cursor.getColumnIndex(TRY_6));
			}
			cursor.close();
		}

		// Maps the attempt number to its slot; for example, inTryNumber 3 increments tries[2].
		if(inTryNumber > 0 && inTryNumber <= 6)
		{
			tries[inTryNumber - 1]++;
		}

		String log = "insert: " + tempCourseID + " ";
		log += playedCount + " ";
		log += guessedCount + " ";

		log += inRow + " ";
		log += tempDay + " ";
		log += triesToSave;

		try
		{
			// Every column is written on both update and insert, so the row always holds the full
			// recomputed state.
			ContentValues cv = new ContentValues();
			cv.put("userID", tempUserID);
			cv.put("courseID", tempCourseID);
			cv.put("played", playedCount);
			cv.put("guessed", guessedCount);
			cv.put("inRow", inRow);
			cv.put("try1", tries[0]);
			cv.put("try2", tries[1]);
			cv.put("try3", tries[2]);
			cv.put("try4", tries[3]);
			cv.put("try5", tries[4]);
			cv.put("try6", tries[5]);
			cv.put("lastDay", tempDay);
			cv.put("lastWordID", inWordID);
			cv.put("lastTries", triesToSave);
			// sync 0 marks the row as pending; uploadProgress pushes only when the loaded
			// LevelInfo reports getProgress() == 0, and markProgressSynced sets this column back
			// to 1.
			cv.put("sync", 0);

			// rowExists is set only when a row was found, and in that case the existing row is
			// updated.
			if(rowExists)
			{
				database.updateRows("progress", cv, "userID =? and courseID =?", new String[]{tempUserID, String.valueOf(tempCourseID)});
			}
			else
			{
				database.insertRow("progress", null, cv);
			}

			// This is how a finished game reaches Firestore: downloadProgress merges the remote
			// copy and then calls uploadProgress.
			downloadProgress(inActivity, tempCourseID);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Replaces the stored words of inCourseID with inWords on a new thread. Each int[] is {day
	 * number, challenge ID, word ID}, as built by downloadChallengeWords. tempRetry is the month
	 * offset that was used for this download.
	 */
	public final void insertChallengeWords(final Context inActivity, final int inCourseID, final ArrayList<int[]> inWords, final int tempRetry)
	{

		final String COURSE_ID = "courseID";
		final String CHALLENGE_ID = "challengeID";
		final String DAY = "day";
		final String WORD_ID = "wordID";

		// With no words (or a null context) no thread starts and onError receives an empty
		// message.
		if(inActivity != null && !inWords.isEmpty())
		{

			Thread thread = new Thread()
			{
				public void run()
				{
					ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);

					// database.database is the raw SQLite handle; when it is null the words cannot
					// be stored, so an error is reported instead.
					if(database.database != null)
					{
						SQLiteStatement statement = null;
						try
						{
							// Clearing the course first leaves only the newly downloaded month for
							// it in the table.
							database.execSql("Delete from words where " + COURSE_ID + " = " + inCourseID);

							statement = database.database.compileStatement("INSERT INTO words (" + COURSE_ID + ", " + CHALLENGE_ID + ", " + DAY + ", " + WORD_ID +") Values (?,?,?,?)");
							// All inserts share one transaction and are committed together only
							// when setTransactionSuccessful is reached before endTransaction.
							database.database.beginTransaction();
							for(int i = 0; i < inWords.size(); i++)
							{
								// Array order is {day, challenge, word}, which differs from the
								// column order of the insert.
								int[] words = inWords.get(i);
								statement.clearBindings();
								statement.bindLong(1, inCourseID);        // course_id
								statement.bindLong(2, words[1]);       // challenge_id
								statement.bindLong(3, words[0]);        // day num
								statement.bindLong(4, words[2]);        // word_id
								statement.execute();
							}
							database.database.setTransactionSuccessful();
						}
						finally
						{
							// The finally block runs after both a successful and a failed insert,
							// so the timestamp and the follow-up steps below happen either way.
							database.database.endTransaction();
							if(statement != null)
							{
								statement.close();
							}
							// Stamping today's start tells refreshChallenge that this month's
							// words have been fetched.
							AppPreferences.setChallengeWordsTime(inActivity, inCourseID, AppUtils.getTodayStart());

							// When no valid word exists for today or any later stored day, the
							// next month is requested: retry 0 fetched this month, so 1 fetches
							// the following one, and so on.
							if(getWordId(inActivity) == 0)
							{
								downloadChallengeWords(inActivity, inCourseID, tempRetry + 1);
							}
							else if(listener != null && ListenerHolder.getListenerOf(listener) != null)
							{
								ListenerHolder.getListenerOf(listener).onDataReady();
							}
						}
					}
					else if(listener != null && ListenerHolder.getListenerOf(listener) != null)
					{
						ListenerHolder.getListenerOf(listener).onError(inActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
					}
				}
			};
			thread.start();


		}
		else if(listener != null && ListenerHolder.getListenerOf(listener) != null)
		{
			ListenerHolder.getListenerOf(listener).onError("");
		}
	}

	/**
	 * Saves the word and guesses of an unfinished game so that markLetters can redraw them later.
	 * An existing row gets only lastWordID, lastTries and sync; otherwise a row with zero
	 * statistics is created. The change is then merged into Firestore through uploadLastWord.
	 */
	public void saveLastWord(Context inActivity, int inWordID, List<String> inTries)
	{
		if(inActivity != null)
		{
			String triesToSave = joinTries(inTries);
			ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			// The loaded LevelInfo is used only to tell whether a progress row already exists.
			LevelInfo info = loadProgress(inActivity, tempUserID, tempCourseID);

			try
			{
				ContentValues cv = new ContentValues();
				cv.put("lastWordID", inWordID);
				cv.put("lastTries", triesToSave);
				cv.put("sync", 0);

				if(info != null)
				{
					database.updateRows("progress", cv, "userID =? and courseID =?", new String[]{tempUserID, String.valueOf(tempCourseID)});
				}
				else
				{
					// no progress row yet: create one with empty statistics
					cv.put("userID", tempUserID);
					cv.put("courseID", tempCourseID);
					cv.put("played", 0);
					cv.put("guessed", 0);
					cv.put("inRow", 0);
					cv.put("try1", 0);
					cv.put("try2", 0);
					cv.put("try3", 0);
					cv.put("try4", 0);
					cv.put("try5", 0);
					cv.put("try6", 0);
					cv.put("lastDay", 0);
					database.insertRow("progress", null, cv);
				}
			}
			catch(Exception e)
			{
			}

			uploadLastWord(inActivity, tempCourseID);
		}
	}

	/**
	 * Null until getListener or setListener creates it.
	 */
	public ListenerHolder listener;

	/**
	 * Firestore path pieces: app/c_v1/u/{user document}/daily_c/{course ID}.
	 */
	public final String firestoreRoot = "app";
	public final String collectionVersion = "c_v1";
	public final String dailyCollection = "daily_c";

	/**
	 * Field names of the per-course Firestore document; last_change holds a server timestamp and
	 * acts as the sync watermark.
	 */
	public final String lastChangeField = "last_change";
	public final String courseIdField = "course_id";
	public final String lastDayField = "l_day";
	public final String lastWordField = "l_word";
	public final String playedField = "played";
	public final String guessedField = "guessed";
	public final String rowField = "row";
	public final String statsField = "stats";
	public final String lastTriesField = "l_tries";

	/**
	 * Accepts only strings of exactly five characters whose lowercased letters all occur in the
	 * course alphabet, so "Table" passes when the alphabet contains t, a, b, l and e. When no
	 * alphabet is available, any five-character string is accepted.
	 */
	public final boolean isValidWord(Context inActivity, int inCourseID, String inWord)
	{
		if(inWord != null && inWord.length() == 5)
		{
			String alphabet = AppUtils.getChallengeAlphabet(inActivity, inCourseID);
			if(alphabet != null)
			{
				for(int i = 0; i < inWord.length(); i++)
				{
					String letter = String.valueOf(inWord.toLowerCase().charAt(i));
					if(!alphabet.contains(letter))
					{
						return false;
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Splits a comma-joined guess list; null or "" gives an empty list. StringTokenizer drops
	 * empty tokens, so "crane,,slate" gives [crane, slate].
	 */
	public final List<String> parseTries(String inString)
	{
		List<String> result = new ArrayList<>();

		if(inString != null && !inString.isEmpty())
		{
			StringTokenizer st = new StringTokenizer(inString, ",");
			do
			{
				result.add(st.nextToken());
			}
			while(st.hasMoreTokens());
		}

		return result;
	}

	/**
	 * Counterpart of parseTries: ["crane", "slate"] becomes "crane,slate", and an empty list
	 * becomes "".
	 */
	public final String joinTries(List<String> inTry)
	{
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < inTry.size(); i++)
		{
			result.append(inTry.get(i));
			if(i < inTry.size() - 1) result.append(",");
		}
		return result.toString();
	}

	/**
	 * Sets sync to 1 for the row keyed by the current user database name and the given course.
	 */
	public final void markProgressSynced(Context inActivity, int inCourseID)
	{
		if(inActivity != null)
		{
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
			ContentValues cv = new ContentValues();
			cv.put("sync", 1);

			database.updateRows("progress", cv, "userID =? and courseID =?", new String[]{tempUserID, String.valueOf(inCourseID)});
		}
	}

	/**
	 * Pushes the whole local row to Firestore. It runs only when AppUtils.getSdkVersionValue is
	 * non-zero, the user is subscribed, a Firebase user is signed in, and the row keyed by that
	 * user's document ID is unsynced. The write merges, so other document fields are kept.
	 */
	public final void uploadProgress(final Context inActivity, final int inCourseID)
	{
		if(inActivity != null && AppUtils.getSdkVersionValue(inActivity) != 0 && AppUtils.isSubscribed(inActivity))
		{
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if(user != null)
			{
				final String userDocumentID = AppUtils.getUserDocId(user);

				LevelInfo info = loadProgress(inActivity, userDocumentID, inCourseID);
				// Rows that are already synced are skipped, so repeated calls send nothing new.
				if(info != null && info.getProgress() == 0)
				{
					final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

					Map<String, Object> data = new HashMap<>();
					data.put(courseIdField, inCourseID);
					// The server assigns last_change, so the watermark follows the server clock
					// instead of the device clock.
					data.put(lastChangeField, FieldValue.serverTimestamp());
					data.put(lastDayField, info.getPhraseCount());
					data.put(lastWordField, info.getTimeLimit());
					data.put(playedField, info.getPages());
					data.put(guessedField, info.getStars());
					data.put(rowField, info.getWordCount());
					data.put(statsField, info.getLevelCounts());
					data.put(lastTriesField, info.getWordList());

					firestore
						.collection(firestoreRoot)
						.document(collectionVersion)
						.collection("u")
						.document(userDocumentID)
						.collection(dailyCollection)
						.document(String.valueOf(inCourseID))
						.set(data, SetOptions.merge())
						.addOnSuccessListener(new OnSuccessListener<Void>()
						{
							@Override
							public void onSuccess(Void aVoid)
							{
								// The document is read back to learn the timestamp the server
								// assigned; storing it as the watermark makes the next
								// downloadProgress query skip this upload.
								firestore
										.collection(firestoreRoot)
										.document(collectionVersion)
										.collection("u")
										.document(userDocumentID)
										.collection(dailyCollection)
										.document(String.valueOf(inCourseID))
										.get()
										.addOnSuccessListener
												(
														new OnSuccessListener<com.google.firebase.firestore.DocumentSnapshot>()
														{
															@Override
															public void onSuccess(com.google.firebase.firestore.DocumentSnapshot documentSnapshot)
															{
																if(documentSnapshot != null)
																{
																	if(documentSnapshot.get(lastChangeField) != null)
																	{
																		Timestamp changeTimestamp = (Timestamp)documentSnapshot.get(lastChangeField);
																		if(changeTimestamp != null)
																		{
																			AppPreferences.setChallengeLastChanges(inActivity, changeTimestamp.toDate().getTime());
																		}
																	}
																}
															}
														}
												);

								// The row is marked synced as soon as the write succeeds,
								// independently of the read-back above.
								markProgressSynced(inActivity, inCourseID);
							}
						})
						.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener()
						{
							@Override
							public void onFailure(Exception e)
							{
								String log = "onFailure upload " + e.getMessage();
							}
						});
				}
			}
		}
	}

	/**
	 * Merges only the current word, its guesses and the timestamp into the Firestore document.
	 * Unlike uploadProgress, it neither marks the row synced nor moves the watermark, so the next
	 * uploadProgress still sends the full row.
	 */
	public final void uploadLastWord(final Context inActivity, final int inCourseID)
	{
		if(inActivity != null && AppUtils.getSdkVersionValue(inActivity) != 0 && AppUtils.isSubscribed(inActivity))
		{
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if(user != null)
			{
				final String userDocumentID = AppUtils.getUserDocId(user);

				LevelInfo info = loadProgress(inActivity, userDocumentID, inCourseID);
				if(info != null && info.getProgress() == 0)
				{
					final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

					Map<String, Object> data = new HashMap<>();
					data.put(courseIdField, inCourseID);
					data.put(lastWordField, info.getTimeLimit());
					data.put(lastTriesField, info.getWordList());
					data.put(lastChangeField, FieldValue.serverTimestamp());

					firestore
							.collection(firestoreRoot)
							.document(collectionVersion)
							.collection("u")
							.document(userDocumentID)
							.collection(dailyCollection)
							.document(String.valueOf(inCourseID))
							.set(data, SetOptions.merge());
				}
			}
		}
	}

	/**
	 * Fetches this user's documents for the course whose last_change is newer than the stored
	 * watermark, merges each into the local row, and then calls uploadProgress. The upload step
	 * runs only on the success path, even when no document matched.
	 */
	public void downloadProgress(final Context inActivity, int inCourseID)
	{
		if(inActivity != null && AppUtils.getSdkVersionValue(inActivity) != 0 && AppUtils.isSubscribed(inActivity))
		{
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if(user != null)
			{
				final int courseID = inCourseID;
				final String userDocID = AppUtils.getUserDocId(user);
				FirebaseFirestore firestore = FirebaseFirestore.getInstance();

				firestore
					.collection(firestoreRoot)
					.document(collectionVersion)
					.collection("u")
					.document(userDocID)
					.collection(dailyCollection)
					.whereGreaterThan(lastChangeField, new Timestamp(new Date(AppPreferences.getChallengeLastChanges(inActivity))))
					.whereEqualTo(courseIdField, courseID)
					.get()
					.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener()
					{
						@Override
						public void onFailure(Exception e)
						{
							String log = "onFailure download" + e.getMessage();
						}
					})
					.addOnSuccessListener
					(
						new OnSuccessListener<QuerySnapshot>()
						{
							@Override
							public void onSuccess(QuerySnapshot documentSnapshots)
							{
								String log = "onSuccess download " + documentSnapshots.getDocuments();

								for(int row = 0; row < documentSnapshots.getDocuments().size(); row++)
								{
									com.google.firebase.firestore.DocumentSnapshot ds = documentSnapshots.getDocuments().get(row);

									if(ds != null && ds.getData() != null)
									{
										log = "document: " + row;
										Map<String, Object> data = ds.getData();
										// A document lacking any required field, or belonging to
										// another course, is skipped without touching the local
										// row.
										if
										(
											data.get(playedField) != null &&
											data.get(guessedField) != null &&
											data.get(rowField) != null &&
											data.get(lastDayField) != null &&
											data.get(lastWordField) != null &&
											ds.get(lastChangeField) != null &&
											data.get(courseIdField) != null &&
											Integer.parseInt(String.valueOf(data.get(courseIdField))) == courseID
										)
										{
											try
											{
												int played = Integer.parseInt(String.valueOf(data.get(playedField)));
												int guessed =  Integer.parseInt(String.valueOf(data.get(guessedField)));
												int row_days =  Integer.parseInt(String.valueOf(data.get(rowField)));
												int last_day =  Integer.parseInt(String.valueOf(data.get(lastDayField)));
												int last_word =  Integer.parseInt(String.valueOf(data.get(lastWordField)));
												Timestamp last_change = (Timestamp)ds.get(lastChangeField);
												// Firestore returns whole numbers as Long, which is
												// why stats is read as a list of Long.
												List<Long> stats = ds.get(statsField) != null ? (List<Long>)ds.get(statsField) : new ArrayList<Long>();
												List<String> l_tries = ds.get(lastTriesField) != null ?  (List<String>)ds.get(lastTriesField) : new ArrayList<String>();

												// Missing or empty stats become six zeros, so the
												// per-slot merge below can index 0..5.
												if(stats == null || stats.isEmpty())
												{
													stats = new ArrayList<>();
													for(int i = 0; i < 6; i++) stats.add(0L);
												}

												if(l_tries == null)
												{
													l_tries = new ArrayList<>();
												}

												LevelInfo tempInfo = loadProgress(inActivity, userDocID, courseID);

												log = "update DataBase: " + (tempInfo != null) + " " + stats.size();

												int synchronyzed = 1;
												if(tempInfo != null)
												{
													// The longer guess list wins, together with its
													// word, and a tie keeps the local one: 3 local
													// guesses against 2 remote keeps local; 4 remote
													// guesses takes remote.
													last_word = l_tries.size() <= tempInfo.getWordList().size() ? tempInfo.getTimeLimit() : last_word;
													l_tries = l_tries.size() <= tempInfo.getWordList().size() ? tempInfo.getWordList() : l_tries;
													// Day, played, guessed and the six slots take the
													// larger of the two values, so a merge never lowers
													// a counter; inRow is taken from the remote document
													// as it is.
													last_day = Math.max(last_day,tempInfo.getPhraseCount());
													played = Math.max(played,tempInfo.getPages());
													guessed = Math.max(guessed,tempInfo.getStars());
													stats.set(0, Math.max(stats.get(0),tempInfo.getEasy()));
													stats.set(1, Math.max(stats.get(1),tempInfo.getMedium()));
													stats.set(2, Math.max(stats.get(2),tempInfo.getHard()));
													stats.set(3, Math.max(stats.get(3),tempInfo.getExpert()));
													stats.set(4, Math.max(stats.get(4),tempInfo.getBonus()));
													stats.set(5, Math.max(stats.get(5),tempInfo.getTotal()));
													// The local sync flag is kept, so a row with unsent
													// changes stays pending for the uploadProgress call
													// at the end; rows created from remote data get 1.
													synchronyzed = tempInfo.getProgress();
												}

												ContentValues cv = new ContentValues();
												cv.put("userID", userDocID);
												cv.put("courseID", courseID);
												cv.put("played", played);
												cv.put("guessed", guessed);
												cv.put("inRow", row_days);
												cv.put("try1", stats.get(0));
												cv.put("try2", stats.get(1));
												cv.put("try3", stats.get(2));
												cv.put("try4", stats.get(3));
												cv.put("try5", stats.get(4));
												cv.put("try6", stats.get(5));
												cv.put("lastDay", last_day);
												cv.put("lastWordID", last_word);
												cv.put("lastTries", joinTries(l_tries));
												cv.put("sync", synchronyzed);

												ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
												if(tempInfo != null)
												{
													database.updateRows("progress", cv, "userID =? and courseID =?", new String[]{userDocID, String.valueOf(courseID)});
												}
												else
												{
													database.insertRow("progress", null, cv);
												}

												// The watermark advances for each document that is
												// merged.
												if(last_change != null)
												{
													AppPreferences.setChallengeLastChanges(inActivity, last_change.toDate().getTime());
												}
											}
											catch(Exception e)
											{
												log = "insertInDb error " + e;
											}
										}
									}
								}

								uploadProgress(inActivity, courseID);

							}
						}
					);
			}
		}
	}

	/**
	 * Reads the word list for a course and month from the Realtime Database at
	 * v1/words/{course}/{year}/{month}. The month is today's month plus inRetry; Calendar.MONTH
	 * counts from 0, hence the +1, so a March start with inRetry 1 reads month key "4". Each child
	 * is keyed by day of month and holds challenge_id and word_id.
	 */
	public final void downloadChallengeWords(final Context inActivity, final int inCourseID, final int inRetry)
	{
		// When AppUtils.getSdkVersionValue returns 0, no request is made and onError gets the
		// internet_connection_message string.
		if(AppUtils.getSdkVersionValue(inActivity) != 0)
		{
			final Context context = inActivity;
			final Calendar c = AppUtils.getDefaultCalendar();
			c.setTimeInMillis(AppUtils.getTodayStart());
			c.add(Calendar.MONTH, inRetry);

			final String year = String.valueOf(c.get(Calendar.YEAR));
			final String month = String.valueOf(c.get(Calendar.MONTH) + 1);

			String log = year + ":" + month;

			com.google.firebase.database.FirebaseDatabase.getInstance("https://challenge.example").getReference("v1").child("words").child(String.valueOf(inCourseID)).child(year).child(month).addListenerForSingleValueEvent(new ValueEventListener()
			{
				@Override
				public void onDataChange(DataSnapshot snapshot)
				{
					// A month with no data reports onError and stores nothing.
					if(snapshot.getValue() != null)
					{
						String log = "downloadChallengeWords: " + snapshot;
						final ArrayList<int[]> words = new ArrayList<>();

						// The calendar is set to the fetched month so that each day key can be
						// turned into the same day numbering that words.day and
						// AppUtils.getDaysRemaining use.
						final Calendar date = AppUtils.getDefaultCalendar();
						date.set(Calendar.YEAR, c.get(Calendar.YEAR));
						date.set(Calendar.MONTH, c.get(Calendar.MONTH));

						int today = AppUtils.getDaysRemaining();

						for(DataSnapshot day : snapshot.getChildren())
						{
							if(day.getKey() != null)
							{
								if(day.child("challenge_id").getValue() != null && day.child("word_id").getValue() != null)
								{
									// Entries without both challenge_id and word_id are skipped;
									// the key must parse as an integer day of month.
									date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(String.valueOf(day.getKey())));
									int days = AppUtils.getDayNumber(date.getTimeInMillis());
									int challenge_id = Integer.parseInt(String.valueOf(day.child("challenge_id").getValue()));
									int word_id = Integer.parseInt(String.valueOf(day.child("word_id").getValue()));
									words.add(new int[]{days, challenge_id, word_id});

									log = days + " " + challenge_id + " " + word_id;

									// When today's entry appears, its lowercased text is cached at
									// once as the current challenge word.
									if(days == today)
									{
										String text = AppUtils.getTranslatedText(context, inCourseID, word_id);
										if(text != null)
										{
											AppPreferences.setChallengeWord(context, word_id, text.toLowerCase());
										}
									}
								}
							}
						}

						// inRetry is passed on so that insertChallengeWords can move to the
						// following month if nothing playable was found.
						insertChallengeWords(inActivity, inCourseID, words, inRetry);
					}
					else if(listener != null && ListenerHolder.getListenerOf(listener) != null)
					{
						ListenerHolder.getListenerOf(listener).onError(inActivity.getResources().getString(R.string.promo_code_result_unexpected_error_code));
					}
				}

				@Override
				public void onCancelled(DatabaseError error)
				{
					// A cancelled read is forwarded to the listener with the Firebase error
					// message.
					if(listener != null && ListenerHolder.getListenerOf(listener) != null)
					{
						ListenerHolder.getListenerOf(listener).onError(error.getMessage());
					}
					String log = "downloadChallengeWords: onCancelled " + error.getCode() + " " + error.getMessage();
				}
			});
		}
		else if(listener != null && ListenerHolder.getListenerOf(listener) != null)
		{
			ListenerHolder.getListenerOf(listener).onError(inActivity.getResources().getString(R.string.internet_connection_message));
		}
	}

	/**
	 * Does nothing unless the course has a challenge alphabet; otherwise it either starts a
	 * download from month offset 0 or reports that the data is already current.
	 */
	public void refreshChallenge(Context inActivity, final int inCourseID)
	{
		if(inActivity != null && AppUtils.hasChallengeAlphabet(inActivity))
		{
			Calendar nowCalendar = AppUtils.getDefaultCalendar();
			Calendar challengeCalendar = AppUtils.getDefaultCalendar();
			nowCalendar.setTimeInMillis(AppUtils.getTodayStart());

			long lastChallengeTime = AppPreferences.getChallengeWordsTime(inActivity, inCourseID);
			challengeCalendar.setTimeInMillis(lastChallengeTime);
			String log = "LastChallengeDate: " + lastChallengeTime + " " + inCourseID;

			// New words are fetched when none were ever fetched, when the month or year differs
			// from the last fetch, or when no valid word can be resolved.
			if(lastChallengeTime == 0 || nowCalendar.get(Calendar.YEAR) != challengeCalendar.get(Calendar.YEAR) || nowCalendar.get(Calendar.MONTH) != challengeCalendar.get(Calendar.MONTH) || getWordId(inActivity) == 0)
			{
				if(listener != null && ListenerHolder.getListenerOf(listener) != null)
				{
					ListenerHolder.getListenerOf(listener).onNewChallenge();
				}

				downloadChallengeWords(inActivity, inCourseID, 0);
			}
			else
			{
				if(listener != null && ListenerHolder.getListenerOf(listener) != null)
				{
					ListenerHolder.getListenerOf(listener).onAlreadyPlayed();
				}
			}
		}
	}

	/**
	 * A cached word is returned as it is, whatever inWordID is; only without a cache is the text
	 * resolved (an inWordID of 0 falls back to getWordId), lowercased and cached.
	 */
	public String getTodayWord(Context inActivity, int inWordID)
	{
		String currentWord = AppPreferences.getChallengeWord(inActivity);
		if(currentWord == null)
		{
			int wordId = inWordID == 0 ? getWordId(inActivity) : inWordID;
			currentWord = AppUtils.getTranslatedText(inActivity, AppUtils.getLanguageId2(inActivity), wordId);
			if(currentWord != null)
			{
				currentWord = currentWord.toLowerCase();
				AppPreferences.setChallengeWord(inActivity, wordId, currentWord);
			}
		}

		return currentWord;
	}

	/**
	 * Resolves today's word ID. It keeps the stored preference ID if its text is a valid word,
	 * else tries the words row for today, else takes the first later day whose word is valid. It
	 * returns 0 when none qualifies, and a found word is cached in preferences.
	 */
	public int getWordId(Context inActivity)
	{
		int wordID = 0;
		if(inActivity != null)
		{
			int tempCourseID = AppUtils.getLanguageId2(inActivity);
			wordID = AppPreferences.getChallengeWordId(inActivity);

			String word = AppUtils.getTranslatedText(inActivity, tempCourseID, wordID);

			// Also runs when the stored ID is non-zero but its text is missing or invalid for the
			// course alphabet.
			if(wordID == 0 || !isValidWord(inActivity, tempCourseID, word))
			{
				ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
				Cursor cursor = database.rawQuery("Select wordID from words where courseID = " + tempCourseID + " and day = " + AppUtils.getDaysRemaining());
				if(cursor != null)
				{
					if(cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						wordID = cursor.getInt(0);
					}
					cursor.close();
				}

				word = AppUtils.getTranslatedText(inActivity, tempCourseID, wordID);

				String log = "wordID: " + wordID + " " + word + " course: " + tempCourseID;

				if(!isValidWord(inActivity, tempCourseID, word))
				{
					ArrayList<Integer> ids = new ArrayList<>();

					// Later days are scanned in ascending order, so the nearest playable future
					// word is chosen.
					cursor = database.rawQuery("Select wordID from words where courseID = " + tempCourseID + " and day > " + AppUtils.getDaysRemaining() + " order by day ASC");
					if(cursor != null)
					{
						if(cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							while(!cursor.isAfterLast())
							{
								ids.add(cursor.getInt(0));
								cursor.moveToNext();
							}
						}
						cursor.close();
					}
					for(int id : ids)
					{
						word = AppUtils.getTranslatedText(inActivity, tempCourseID, id);
						log = "next wordID: " + id + " " + word + " course: " + tempCourseID;
						if(isValidWord(inActivity, tempCourseID, word))
						{
							AppPreferences.setChallengeWord(inActivity, id, word.toLowerCase());
							return id;
						}
					}
					// With no valid word left, 0 is returned; refreshChallenge and
					// insertChallengeWords treat 0 as a reason to download more words.
					wordID = 0;
				}
			}

			if(wordID != 0 && word != null)
			{
				AppPreferences.setChallengeWord(inActivity, wordID, word.toLowerCase());
			}
		}

		return wordID;
	}

	/**
	 * Returns the progress row as a LevelInfo, or null when no row exists. Callers pass either the
	 * local database-name key or the Firebase user document ID as tempUserID.
	 */
	public final LevelInfo loadProgress(Context inActivity, String tempUserID, int tempCourseID)
	{
		LevelInfo info = null;
		ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
		String query = "Select * from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
		Cursor cursor = database.rawQuery(query);
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				info = new LevelInfo(
					tempUserID,
					tempCourseID,
					cursor.getInt(cursor.getColumnIndex("played")),
					cursor.getInt(cursor.getColumnIndex("guessed")),
					cursor.getInt(cursor.getColumnIndex("inRow")),
					cursor.getInt(cursor.getColumnIndex("lastDay")),
					cursor.getInt(cursor.getColumnIndex("lastWordID")),
					cursor.getString(cursor.getColumnIndex("lastTries")),
					cursor.getInt(cursor.getColumnIndex("try1")),
					cursor.getInt(cursor.getColumnIndex("try2")),
					cursor.getInt(cursor.getColumnIndex("try3")),
					cursor.getInt(cursor.getColumnIndex("try4")),
					cursor.getInt(cursor.getColumnIndex("try5")),
					cursor.getInt(cursor.getColumnIndex("try6")),
					cursor.getInt(cursor.getColumnIndex("sync"))
				);
			}

			cursor.close();
		}

		return info;
	}

	/**
	 * Redraws the guesses of a resumed game. The returned list is a new list holding the same
	 * ItemGroup objects, so the labels and states set here also change the caller's groups.
	 * Nothing is filled when the stored last word differs from currentWordID.
	 */
	public ArrayList<ItemGroup> markLetters(Context inActivity, int currentWordID, ArrayList<ItemGroup> letters)
	{
		ArrayList<ItemGroup> groups = new ArrayList<>(letters);
		if(inActivity != null)
		{
			ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			int lastWordID = 0;
			String query = "Select lastWordID from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
			Cursor cursor = database.rawQuery(query);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					lastWordID = cursor.getInt(0);
				}
				cursor.close();
			}

			String log = lastWordID + " " + currentWordID;

			// This check prevents old guesses from being painted onto a different word.
			if(lastWordID == currentWordID)
			{
				String correctWord = AppUtils.getTranslatedText(inActivity, tempCourseID, currentWordID);
				log = correctWord + "";
				List<String> tries = getLastTries(inActivity);
				if(correctWord != null && !tries.isEmpty())
				{
					for(int i = 0; i < groups.size(); i++)
					{
						// Row i shows guess i; extra rows and cells beyond a guess's length stay
						// as they were.
						if(i < tries.size())
						{
							for(int y = 0; y < groups.get(i).getItems().size(); y++)
							{
								if(y < tries.get(i).length())
								{
									groups.get(i).getItems().get(y).setLabel(String.valueOf(tries.get(i).charAt(y)));
									groups.get(i).getItems().get(y).setCount(letterState(correctWord.toLowerCase(), String.valueOf(tries.get(i).charAt(y)), y));
								}
							}
						}
					}
				}
			}
		}
		return groups;
	}

	/**
	 * Returns the saved guesses of the current user and course, or an empty list when there is no
	 * row or the context is null.
	 */
	public List<String> getLastTries(Context inActivity)
	{
		List<String> result = new ArrayList<>();
		if(inActivity != null)
		{
			ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			String query = "Select lastTries from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
			Cursor cursor = database.rawQuery(query);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					String lastTries = cursor.getString(0);
					result = parseTries(lastTries);
				}
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the number of saved guesses, except that six guesses count as 6 only when the sixth
	 * matches the word; otherwise the result is 0.
	 */
	public int getTriesCount(Context inActivity)
	{
		List<String> result = getLastTries(inActivity);

		if(result.size() == 6)
		{
			String correct = getLastWord(inActivity);
			// getLastWord can return null, and equalsIgnoreCase(null) is false, which gives 0.
			if(result.get(5).equalsIgnoreCase(correct))
			{
				return 6;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return result.size();
		}
	}

	/**
	 * Returns the lowercased text of the stored last word ID, or null when there is no row, the ID
	 * is 0 or no text is found.
	 */
	public final String getLastWord(Context inActivity)
	{
		String lastWord = null;

		if(inActivity != null)
		{
			ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			int lastWordID = 0;
			String query = "Select lastWordID from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID;
			Cursor cursor = database.rawQuery(query);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					lastWordID = cursor.getInt(0);
				}
				cursor.close();
			}

			if(lastWordID != 0)
			{
				String correctWord = AppUtils.getTranslatedText(inActivity, tempCourseID, lastWordID);
				if(correctWord != null)
				{
					lastWord = correctWord.toLowerCase();
				}
			}
		}

		return lastWord;
	}

	/**
	 * Builds six empty rows with one blank cell (label "", state 0) for each letter of
	 * currentWord; for example, a five-letter word gives a 6×5 grid.
	 */
	public ArrayList<ItemGroup> createEmptyGrid(String currentWord)
	{
		ArrayList<ItemGroup> letters = new ArrayList<>();

		for(int i = 0; i < 6; i++)
		{
			ArrayList<LabeledCount> tempList = new ArrayList<>();

			for(int j = 0; j < currentWord.length(); j++)
			{
				tempList.add(new LabeledCount("",0));
			}

			letters.add(new ItemGroup("",tempList));
		}

		return letters;
	}

	/**
	 * Compares one guessed letter at currentPos with the answer. For "crane", 'a' at position 2
	 * gives 1, 'e' at position 0 gives 2 because it occurs elsewhere, and 'z' gives 3. Repeated
	 * letters are not counted.
	 */
	public int letterState(String correctWord, String userWordLetter, int currentPos)
	{
		//0 - unknown
		//1 - correct
		//2 - move
		//3 - incorrect

		if(userWordLetter.isEmpty())
		{
			return 0;
		}

		// currentPos must be smaller than the answer's length, or charAt throws.
		if(correctWord.toLowerCase().charAt(currentPos) == userWordLetter.charAt(0))
		{
			return 1;
		}
		else if(correctWord.toLowerCase().contains(userWordLetter))
		{
			return 2;
		}
		else
		{
			return 3;
		}
	}

	public ChallengeProgressManager()
	{

	}

	/**
	 * Creates the holder on first use, so the holder is never null after this call.
	 */
	public ListenerHolder getListener()
	{
		return listener != null ? listener : (listener = new ListenerHolder());
	}

	/**
	 * Returns the milliseconds until the next day starts when today's game is already recorded
	 * (lastDay equals today's day number); otherwise 0. For example, a day starting at T with
	 * network time T+20h gives 14,400,000 ms.
	 */
	public long getNextChallengeDelay(Context inActivity)
	{
		long wait = 0;

		if(inActivity != null)
		{
			String tempUserID = AppPreferences.getCurrentUserDb(inActivity).replace(".db","");
			int tempCourseID = AppUtils.getLanguageId2(inActivity);

			ChallengeDatabase database = ChallengeDatabase.getInstance(inActivity);
			Cursor cursor = database.rawQuery("Select lastDay from progress where userID = '" + tempUserID + "' and courseID = " + tempCourseID);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					long currentDay = AppUtils.getDaysRemaining();
					long lastDay = cursor.getInt(0);

					if(lastDay == currentDay)
					{
						// One day in milliseconds.
						long dayMillis = 86400000L;
						long passed = AppUtils.getNetworkTime();
						long start = AppUtils.getTodayStart();
						wait = start + dayMillis - passed;
					}
					String log = lastDay  + " " + currentDay + " " + AppUtils.getNetworkTime() + " " + wait + " " + AppUtils.getDateOffsetMillis((int)currentDay);
				}
				cursor.close();
			}
		}

		return wait;
	}

	/**
	 * Splits the time until tomorrow's start into zero-padded hours and minutes. For example,
	 * 5,430,000 ms gives 1 hour and 90 − 60 = 30 minutes, returned as {"01", "30"}.
	 */
	public String[] getRemainingTimeParts()
	{
		Calendar currentCal = AppUtils.getUtcCalendar();
		currentCal.setTimeInMillis(AppUtils.getNetworkTime());

		Calendar tomorrowCal = AppUtils.getDefaultCalendar();
		tomorrowCal.setTimeInMillis(AppUtils.getTodayStart() + 86400000L);

		long startTime = currentCal.getTimeInMillis();
		long endTime = tomorrowCal.getTimeInMillis();

		long duration = endTime - startTime;

		// The minutes are the total whole minutes minus the full hours, so the seconds are
		// dropped.
		long hoursToGo = duration / 3600000;
		long minutesToGo = duration / 60000 - hoursToGo * 60;
		return new String[] { hoursToGo < 10 ? "0" + hoursToGo : String.valueOf(hoursToGo), minutesToGo < 10 ? "0" + minutesToGo : String.valueOf(minutesToGo) };
	}

	/**
	 * Stores the listener in the lazily created holder; passing null turns the callbacks off.
	 */
	public void setListener(Listener inValue)
	{
		ListenerHolder.setListenerOf(getListener(), inValue);
	}

	/**
	 * True only when the course has an alphabet, no wait is pending, the first dialog flag is
	 * false and the second dialog flag is true.
	 */
	public boolean shouldShowPrompt(Context inActivity)
	{
		if(AppUtils.hasChallengeAlphabet(inActivity))
		{
			long nextChallengeDelay = getNextChallengeDelay(inActivity);
			boolean showFirstDialog = AppPreferences.shouldShowChallengeDialog(inActivity, 1);
			boolean showAgainDialog = AppPreferences.shouldShowChallengeDialog(inActivity, 2);

			return nextChallengeDelay == 0 && !showFirstDialog && showAgainDialog;
		}

		return false;
	}

	public String getCurrentWord(Context inActivity)
	{
		// getWordId runs first, so it may refresh the cached word before getTodayWord reads it.
		return getTodayWord(inActivity, getWordId(inActivity));
	}

}

/*
 * Synchronizes the user's favorite lists for the current course with Cloud Firestore, and imports
 * a favorite that another user shared. A full run uploads each local favorite in index order:
 * first its entry in the user's list, then its shared item document, then its answered progress.
 * It then queries the user's list for entries changed since the stored time and downloads each
 * one's items and progress into its local table. The steps are chained through Firestore
 * callbacks, so doInBackground only starts the chain, and the result reaches the SyncListener
 * through reportResult where the chain ends. startSync drives the shared-favorite flow through
 * dialogs, guarded by the running flag, and imports a favorite by running a second task on its
 * key.
 */
package app.db.course;

import app.dashboard3.BaseSignInActivity;
import app.database.FavoritesDatabase;
import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.util.AppPreferences;
import util.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.french6000.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.events.CourseEvent;

import com.google.firebase.auth.FirebaseUser;

import app.favorites.CourseItem;
import app.events.FavoriteEvent;
import favorites.FavoriteItem2;
import app.favorites.ItemBatch;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.tasks.Task;

import com.google.firebase.Timestamp;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The task parameter is an optional favorite key. None means a full sync of every local favorite;
 * one means only that favorite is uploaded before the same download step. An AsyncTask executes
 * only once, which is why startCourseDownload and the share dialog each create a new task.
 */
public class CourseSyncTask extends AsyncTask<String, Void, Void> {

	/**
	 * typeID values of rows in a favorite's local table; buildUploadMap and insertItems encode
	 * them as the key prefixes g_, w_ and p_.
	 */
	private static final int TYPE_GROUP = 1;
	private static final int TYPE_WORD = 2;
	private static final int TYPE_PHRASE = 3;

	/**
	 * Set to true only when a favorite document downloads, and set to false by every failure path.
	 * reportResult reports whatever value it holds at that moment.
	 */
	public boolean success;
	/**
	 * Set once a cloud call of the upload and download chain is made. The result is then reported
	 * where that chain ends, not by onPostExecute.
	 */
	private boolean chainStarted;
	/**
	 * True while a shared-favorite prompt from startSync is open or being resolved; startSync does
	 * nothing while it is set, and the dialog buttons and failure paths set it back to false.
	 */
	public boolean running;
	/**
	 * Created lazily by getCallbackHolder; reportResult empties it so that a result is delivered
	 * at most once per task.
	 */
	public ListenerHolder callback;
	/**
	 * The UI paths cast the referent to BaseSignInActivity, so the task must be built with that
	 * activity.
	 */
	public final WeakReference<Context> contextRef;
	public final FavoritesRepository cache;

	// ------------------------------------------------------------------------
	// constructor & public API
	// ------------------------------------------------------------------------
	public CourseSyncTask(Context context) {
		contextRef = new WeakReference<>(context);
		cache = new FavoritesRepository(context);
	}

	/**
	 * Full sync: doInBackground gets no argument and walks every local favorite.
	 */
	public void startTask() {
		this.execute();
	}

	/**
	 * Takes the key that names the favorite's local table (startCourseDownload passes
	 * getFavoriteKey of the document id), not the bare cloud document id.
	 */
	public void startDownload(String favoriteID) {
		this.execute(favoriteID);
	}

	/**
	 * Must be set before execute, since a run that makes no cloud call reports from onPostExecute
	 * right after doInBackground.
	 */
	public void setCallback(SyncListener callback) {
		ListenerHolder.setListener(getCallbackHolder(), callback);
	}

	public final ListenerHolder getCallbackHolder() {
		if (callback != null)
			return callback;

		return (callback = new ListenerHolder());
	}

	@Override
	public Void doInBackground(String... strings) {
		// start uploading the favorites
		FirebaseAuth auth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = auth.getCurrentUser();
		final int courseID = AppUtils.getLanguageId2(contextRef.get());

		// Check if user is signed in
		if (!((BaseSignInActivity) contextRef.get()).isUserSignedIn() || currentUser == null || !SubscriptionManager.getInstance(contextRef.get()).canAccessCourse(courseID) || AppUtils.getSdkVersionValue(contextRef.get()) == 0) {
			// A failed precondition ends the task before any cloud call, so chainStarted stays
			// false and onPostExecute reports false; startSync still runs, so a saved shared
			// favorite can still prompt, for example with the login dialog.
			success = false;
			startSync();
			return null;
		}

		// One argument selects single-favorite mode; extra arguments are ignored.
		boolean downloadSingleFavorite = strings.length > 0;

		if (!downloadSingleFavorite) {
			// Get all user_favorites records
			final ArrayList<FavoriteItem2> favoriteItems = AppUtils.getFavorites(contextRef.get());
			// no user favorites
			if (favoriteItems.isEmpty()) {
				// With no local favorites there is nothing to upload, so the run goes straight to
				// the download query with no last favorite id.
				fetchLastChange(courseID, null);
			} else {
				// Starts the upload chain at index 0; advanceUpload moves it to the next index or
				// to the download step.
				uploadFavoriteAt(courseID, favoriteItems, 0);
			}
		} else {
			final FavoriteItem2 favoriteItem = AppUtils.getFavorite(contextRef.get(), strings[0]);
			// A null id ends the task with false; no cloud call was made, so onPostExecute does
			// the reporting.
			if (favoriteItem.getFavoriteId() != null) {
				final ArrayList<FavoriteItem2> favoriteItems = new ArrayList<>();
				favoriteItems.add(favoriteItem);
				uploadFavoriteAt(courseID, favoriteItems, 0);
			} else {
				success = false;
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(Void aVoid) {
		// doInBackground returns before any Firestore callback fires, so once a call is made the
		// chain's end reports instead, and onPostExecute must stay silent.
		if (!chainStarted)
			reportResult();
	}

	/**
	 * Reports the result to the callback once, on the main thread: from onPostExecute, or where the
	 * chain stops after a cloud call.
	 */
	private void reportResult() {
		// The listener is cleared before it is called, so a later reportResult in the same run,
		// for example from a second callback of one failed task, finds null and does nothing.
		SyncListener listener = callback != null ? ListenerHolder.getListener(callback) : null;
		if (listener != null) {
			ListenerHolder.setListener(callback, null);
			listener.onResult(success);
		}
	}

	private void onFavoriteWritten(int courseID, ArrayList<FavoriteItem2> favoriteItems, int order, ArrayList<CourseItem> items, Task task) {
		// Completion of the shared-document write: success moves on to this favorite's progress,
		// and anything else stops the chain with false.
		if (task.isSuccessful()) {
			new StringBuilder().append("2: ").append(task.getResult()).append(" ");
			uploadProgress(courseID, favoriteItems, order, items);

		} else {
			new StringBuilder().append("3: ").append(task.getException()).append("");
			success = false;
			reportResult();
		}
	}

	/**
	 * The same failed write also reaches onFavoriteWritten through the complete listener, which
	 * does the reporting, so this only records the failure.
	 */
	private void onFavoriteUploadFailed(Exception e) {
		success = false;
	}

	/**
	 * Runs after the entry in the user's list is saved; data is the item map from buildUploadMap,
	 * possibly with games added.
	 */
	private void onFavoriteUploaded(Map data, FavoriteItem2 favoriteItem, FirebaseUser currentUser, int courseID, FirebaseFirestore db, String favoriteID, ArrayList<FavoriteItem2> favoriteItems, int order, ArrayList<CourseItem> items, Void aVoid) {
		// With nothing to share, or for a favorite of type 3, the run goes straight to progress
		// and the shared document at app/c_v1/f is not written.
		if (data.isEmpty() || favoriteItem.getType() == 3) {
			uploadProgress(courseID, favoriteItems, order, items);
			return;
		}

		// The shared document carries owner and course; applyRemoteFavorites reads language_id
		// from it when another user opens the shared id.
		data.put("uid", AppUtils.getUserDocId(currentUser));

		data.put("language_id", courseID);
		data.put("last_change", FieldValue.serverTimestamp());

		// Merge keeps fields this upload omits, and entries set to FieldValue.delete() remove the
		// matching item keys.
		db.collection("app")
				.document("c_v1")
				.collection("f")
				.document(favoriteID)
				.set(data, SetOptions.merge())
				.addOnCompleteListener(task -> onFavoriteWritten(courseID, favoriteItems, order, items, task))
				.addOnFailureListener(e -> onFavoriteUploadFailed(e));
	}

	/**
	 * The first write of this favorite failed, so the chain stops here and reports false.
	 */
	private void onFavoriteWriteFailed(Exception e) {
		success = false;
		reportResult();
	}

	/**
	 * The complete listener on the same get reports through onProgressChecked, so this only
	 * records the failure.
	 */
	private void onUploadFailed(Exception e) {
		new StringBuilder().append(e.getMessage()).append("");
		success = false;
	}

	/**
	 * Advances whether or not the write succeeded; a failed write only lowers success through
	 * onProgressWriteFailed.
	 */
	private void onProgressSaved(int courseID, ArrayList<FavoriteItem2> favoriteItems, int order, Task task) {
		advanceUpload(courseID, favoriteItems, order);
	}

	private void onProgressWriteFailed(Exception e) {
		success = false;
	}

	private void onProgressUploaded(int courseID, ArrayList<FavoriteItem2> favoriteItems, int order, Task task) {
		new StringBuilder().append("new progress uploaded! ").append(task.getResult());
		advanceUpload(courseID, favoriteItems, order);
	}

	private void onProgressUploadFailed(Exception e) {
		success = false;
	}

	/**
	 * Both branches make the same merge write of data and differ only in what they log; a failed
	 * get or a null result stops the chain with false.
	 */
	private void onProgressChecked(Map data, int courseID, ArrayList<FavoriteItem2> favoriteItems, int order, Task task) {
		if (task.isSuccessful() && task.getResult() != null) {
			new StringBuilder().append("onComplete: ").append(task.getResult()).append(" ");
			DocumentSnapshot firestoreData = (DocumentSnapshot) task.getResult();
			if (firestoreData.getData() != null) { //user has uploaded progress for this favorites before
				new StringBuilder().append(firestoreData.getId()).append(" ").append(firestoreData.getData()).append(" ").append(firestoreData.getReference().getPath());

				firestoreData.getReference().set(data, SetOptions.merge())
						.addOnCompleteListener(task2 -> onProgressSaved(courseID, favoriteItems, order, task2))
						.addOnFailureListener(e -> onProgressWriteFailed(e));
			} else {
				//cloud progress is empty
				((DocumentSnapshot) task.getResult()).getReference().set(data, SetOptions.merge())
						.addOnCompleteListener(task2 -> onProgressUploaded(courseID, favoriteItems, order, task2))
						.addOnFailureListener(e -> onProgressUploadFailed(e));
			}
		} else {
			new StringBuilder().append("1: ").append(task.getException()).append("");
			success = false;
			reportResult();
		}
	}

	/**
	 * favoriteID is the full key, used as the local table name, while originalID, without the
	 * prefix, names the progress document in the cloud.
	 */
	public final void uploadProgress(int courseID, ArrayList<FavoriteItem2> favoriteItems, int order, ArrayList<CourseItem> items) {
		FirebaseAuth auth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = auth.getCurrentUser();
		// The chain stops with false if the user switched course or signed out between callbacks.
		if (courseID != AppUtils.getLanguageId2(contextRef.get()) || currentUser == null) {
			success = false;
			reportResult();
			return;
		}

		// get favoritesID
		String favoriteID = favoriteItems.get(order).getFavoriteId();
		String originalID = AppUtils.removeFieldPrefix(favoriteID);

		// upload all progress for this favorite
		final Map<String, Object> data = loadProgressMap(contextRef.get(), favoriteID, items);
		new StringBuilder().append("progress ").append(data);
		// No answered rows for this favorite, so there is nothing to read or write; the run moves
		// to the next favorite.
		if (data.isEmpty()) {
			advanceUpload(courseID, favoriteItems, order);
			return;
		}

		// Writing false clears the deleted flag that onFavoriteDeleted may have left on this
		// progress document.
		data.put("deleted", false);

		FirebaseFirestore.getInstance().collection("app")
				.document("c_v1")
				.collection("u")
				.document(AppUtils.getUserDocId(currentUser))
				.collection("p")
				.document(originalID)
				.get()
				.addOnCompleteListener(task -> onProgressChecked(data, courseID, favoriteItems, order, task))
				.addOnFailureListener(e -> onUploadFailed(e));
	}

	/**
	 * Example with three favorites: orders 0 and 1 call uploadFavoriteAt with 1 and 2, and order 2
	 * ends the uploads and starts fetchLastChange with the last favorite's id.
	 */
	public final void advanceUpload(int courseID, ArrayList<FavoriteItem2> favoriteItems, int order) {
		if (order == favoriteItems.size() - 1) {
			//check all favorites
			final String lastFavoritesID = favoriteItems.get(order).getFavoriteId();
			fetchLastChange(courseID, lastFavoritesID);
		} else {
			//upload next favorite
			uploadFavoriteAt(courseID, favoriteItems, order + 1);
		}
	}

	/**
	 * Ends the shared-favorite import: clears running, which startSync set, and shows the
	 * completion dialog on the UI thread.
	 */
	private void onSyncFinished(DelayedProgressDialog progressDialog, boolean flushFirst) {
		running = false;
		((BaseSignInActivity) contextRef.get()).runOnUiThread(() -> showCompletionDialog(progressDialog));
	}

	/**
	 * Dismisses the progress dialog opened by the share dialog; closing the info dialog then posts
	 * NavigationEvent(13, 3) through postSyncEvent.
	 */
	private void showCompletionDialog(DelayedProgressDialog progressDialog) {
		progressDialog.dismiss();
		InfoDialog dialog = new InfoDialog();
		dialog.showInfo(contextRef.get(), contextRef.get().getString(R.string.fa_sh_di_ta), contextRef.get().getResources().getString(R.string.fa_sh_di_su));
		dialog.setListener(() -> postSyncEvent());
	}

	public static void postSyncEvent() {
		EventBus.getDefault().post(new NavigationEvent(13, 3));
	}

	/**
	 * Adds the shared favorite locally with type 3 and the next free order, then syncs just that
	 * key. Its list entry gets a server last_change newer than the stored time, so the download
	 * step fetches it and fills its table from the shared document.
	 */
	public final void startCourseDownload(DelayedProgressDialog progressDialog, String userDocId, int courseID, String favoriteDocId) {
		FavoritesRepository repository = cache;
		repository.addFavorite(favoriteDocId, courseID, 3, repository.nextOrderInCourse(userDocId, courseID));

		// A fresh task is needed because an AsyncTask can execute only once and this one may
		// already have run.
		CourseSyncTask task = new CourseSyncTask(contextRef.get());
		task.setCallback(success -> onSyncFinished(progressDialog, success));
		task.startDownload(AppUtils.getFavoriteKey(contextRef.get(), favoriteDocId));
	}

	/**
	 * The positive button posts NavigationEvent(3) and keeps the saved id; the negative one drops
	 * it. Both end the prompt by clearing running.
	 */
	private void showSubscribeDialog() {
		SimpleDialog dialog = new SimpleDialog(contextRef.get());
		dialog.showSimple(contextRef.get().getResources().getString(R.string.fa_sh_di_ta), contextRef.get().getResources().getString(R.string.fa_sh_di_pu), contextRef.get().getResources().getString(R.string.store_courses_subscribe_title), contextRef.get().getResources().getString(R.string.store_hints_by_dialog_cancel_btn), true);
		dialog.setCallback(new SimpleDialog.DialogCallback() {
			@Override
			public boolean onPositive() {
				running = false;
				EventBus.getDefault().post(new NavigationEvent(3));
				return false;
			}

			@Override
			public boolean onNegative() {
				running = false;
				AppPreferences.clearSavedFavorite(contextRef.get());
				return false;
			}
		});
	}


	/**
	 * Posts the dialog to the UI thread and clears running only when its listener fires, so
	 * startSync stays blocked while the message is shown.
	 */
	public final void showMessage(String message) {
		((BaseSignInActivity) contextRef.get()).runOnUiThread(() -> {
			InfoDialog dialog = new InfoDialog();
			dialog.showInfo(contextRef.get(), contextRef.get().getString(R.string.fa_sh_di_ta), message);
			dialog.setListener(CourseSyncTask.this::clearRunning);
		});
	}

	private void clearRunning() {
		running = false;
	}

	/**
	 * Asks whether to import the shared favorite for courseID; the import itself runs in
	 * onNegative.
	 */
	private void showShareConfirmDialog(int courseID, FirebaseUser currentUser, String favoriteDocId) {
		final UserSettings wpSettings = new UserSettings(this.contextRef.get());
		// Picks fa_sh_di_ac_1 when the course is already among the unlocked ids and fa_sh_di_ac_2
		// otherwise, each formatted with the language title.
		boolean wasme2 = wpSettings.getUnlockedCourseIds().contains(Integer.valueOf(courseID));
		String message = this.contextRef.get().getResources().getString(wasme2 ? R.string.fa_sh_di_ac_1 : R.string.fa_sh_di_ac_2, AppUtils.getLanguageTitle(this.contextRef.get(), courseID));

		final SimpleDialog dialog = new SimpleDialog(this.contextRef.get());
		dialog.showWithImage(
				this.contextRef.get().getString(R.string.fa_sh_di_ta),
				message,
				this.contextRef.get().getResources().getString(R.string.button_no),
				this.contextRef.get().getResources().getString(R.string.button_yes),
				true,
				R.drawable.shared_gr
		);
		dialog.setCallback(new SimpleDialog.DialogCallback() {
			@Override
			public boolean onPositive() {
				running = false;
				AppPreferences.clearSavedFavorite(contextRef.get());
				return false;
			}

			@Override
			public boolean onNegative() {
				// The progress dialog stays up until onSyncFinished dismisses it after the import
				// task reports.
				DelayedProgressDialog syncMessageDialog = new DelayedProgressDialog();
				syncMessageDialog.show2((contextRef.get()));
				// Switches to the favorite's course first, because every sync step stops when
				// courseID differs from the current course.
				if (AppUtils.getLanguageId2(contextRef.get()) != courseID) {
					wpSettings.setCurrentCourse(courseID);
					wpSettings.setCourseSelected(courseID);
					SubscriptionManager.getInstance(contextRef.get());
					AppUtils.scheduleNotifications(contextRef.get(), courseID);
					AppUtils.refreshAll(contextRef.get());
					EventBus.getDefault().post(new NavigationEvent(9));
					EventBus.getDefault().post(new CourseEvent(1));
					AppUtils.saveCounts(contextRef.get());
				}
				// Before the first sync, a full sync runs first and the import follows in its
				// callback whatever the result was; otherwise the import starts at once.
				if (!AppPreferences.isFavoritesSynced(contextRef.get())) {
					final CourseSyncTask task = new CourseSyncTask(contextRef.get());
					task.setCallback(success -> continueDownload(syncMessageDialog, currentUser, courseID, favoriteDocId, success));
					task.startTask();
				} else {
					startCourseDownload(syncMessageDialog, AppUtils.getUserDocId(currentUser), courseID, favoriteDocId);
				}
				// The saved id is cleared right away; both import paths already hold
				// favoriteDocId.
				AppPreferences.clearSavedFavorite(contextRef.get());
				return false;
			}

			private void continueDownload(DelayedProgressDialog syncMessageDialog, FirebaseUser currentUser, int courseID, String favoriteDocId, boolean success) {
				startCourseDownload(syncMessageDialog, AppUtils.getUserDocId(currentUser), courseID, favoriteDocId);
			}
		});
	}

	/**
	 * The positive button posts NavigationEvent(18) and keeps the saved id, so a later startSync
	 * can resume it; the negative one drops it. Both clear running.
	 */
	private void showLoginDialog() {
		SimpleDialog dialog = new SimpleDialog(contextRef.get());
		dialog.showSimple(contextRef.get().getResources().getString(R.string.fa_sh_di_ta), contextRef.get().getResources().getString(R.string.fa_sh_di_lo), contextRef.get().getResources().getString(R.string.go_to_login_button), contextRef.get().getResources().getString(R.string.dialog_register_button_later), true);
		dialog.setCallback(new SimpleDialog.DialogCallback() {
			@Override
			public boolean onPositive() {
				running = false;
				EventBus.getDefault().post(new NavigationEvent(18));
				return false;
			}

			@Override
			public boolean onNegative() {
				running = false;
				AppPreferences.clearSavedFavorite(contextRef.get());
				return false;
			}
		});
	}

	/**
	 * Opens the favorite saved for sharing, if any, and asks the user how to proceed.
	 */
	public void startSync() {
		// Reentry is ignored while a prompt is running, and with no saved shared id there is
		// nothing to do.
		if (!running) {
			String favoriteDocId = AppPreferences.getSavedFavorite(contextRef.get());
			if (favoriteDocId != null) {
				// From here on, each branch either clears running itself or leaves that to a
				// dialog or callback.
				running = true;
				if (AppUtils.isUserLoggedIn(contextRef.get())) {
					// If the repository reports no free slot, the saved id is dropped and
					// fa_sh_di_ma is shown.
					if (cache.hasFreeSlot()) {
						FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
						if (AppUtils.getSdkVersionValue(contextRef.get()) != 0 && currentUser != null) {
							FirebaseFirestore.getInstance().collection("app")
									.document("c_v1")
									.collection("f")
									.document(favoriteDocId)
									.get()
									.addOnFailureListener(e -> onDownloadFailed(e))
									.addOnSuccessListener(firestoreData -> applyRemoteFavorites(currentUser, favoriteDocId, firestoreData));
						} else {
							running = false;
							AppPreferences.clearSavedFavorite(contextRef.get());
						}
					} else {
						running = false;
						AppPreferences.clearSavedFavorite(contextRef.get());
						showMessage(contextRef.get().getResources().getString(R.string.fa_sh_di_ma));
					}
				} else {
					((BaseSignInActivity) contextRef.get()).runOnUiThread(this::showLoginDialog);
				}
			}
		}
	}

	/**
	 * Download step: finds the user's favorites for this course changed since the stored time.
	 * favoriteID is passed along for the case where a fetched shared document is missing.
	 */
	public final void fetchLastChange(int courseID, String favoriteID) {
		FirebaseAuth auth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = auth.getCurrentUser();
		if (courseID != AppUtils.getLanguageId2(contextRef.get()) || AppUtils.getSdkVersionValue(contextRef.get()) == 0 || currentUser == null) {
			success = false;
			// Before any cloud call, onPostExecute reports; after one, this is the end of the
			// chain and must report itself.
			if (chainStarted)
				reportResult();
			return;
		}
		// Set before the query, so onPostExecute on this task stays silent from now on.
		chainStarted = true;
		// A stored time of 0, the value before any download, becomes the epoch, so the first query
		// returns every favorite of the course.
		FirebaseFirestore
				.getInstance()
				.collection("app")
				.document("c_v1")
				.collection("u")
				.document(AppUtils.getUserDocId(currentUser))
				.collection("f")
				.whereGreaterThan("last_change", new Timestamp(new Date(AppPreferences.getFavoritesLastChanges(contextRef.get()))))
				.whereEqualTo("language_id", courseID)
				.get()
				.addOnFailureListener(e -> onLastChangeFailed(e))
				.addOnSuccessListener(data2 -> onFavoritesListLoaded(courseID, favoriteID, data2));
	}

	/**
	 * A failed query ends the chain with false.
	 */
	private void onLastChangeFailed(Exception e) {
		new StringBuilder().append("download onFailure: ").append(e.getMessage());
		success = false;
		reportResult();
	}

	/**
	 * Dispatches each changed favorite to downloadFavorite. success is still false here unless a
	 * document downloads, so the early reports below deliver false.
	 */
	private void onFavoritesListLoaded(int courseID, String favoriteID, QuerySnapshot data) {
		if (AppUtils.getSdkVersionValue(contextRef.get()) == 0) {
			success = false;
			reportResult();
			return;
		}
		new StringBuilder().append("onSuccess download: ").append(AppPreferences.getFavoritesLastChanges(contextRef.get()));
		// First sync with nothing in the cloud: creates group 1, marks favorites as synced and
		// posts FavoriteEvent(2).
		if (AppPreferences.getFavoritesLastChanges(contextRef.get()) <= 0L && data.getDocuments().isEmpty()) {
			cache.createFavoriteGroup(1);
			if (!AppPreferences.isFavoritesSynced(contextRef.get()))
				AppPreferences.setFavoritesSync(contextRef.get(), true);
			EventBus.getDefault().post(new FavoriteEvent(2));
			reportResult();
		} else {
			// Nothing changed in the cloud since the last sync: the chain ends here.
			if (data.getDocuments().isEmpty())
				reportResult();
			// Each document's download runs on its own. Only the last index carries syncFinished,
			// so the result is reported when that document's chain ends, while others may still be
			// in flight.
			for (int index = 0; index < data.getDocuments().size(); index++) {
				final DocumentSnapshot doc = data.getDocuments().get(index);
				if (doc == null || doc.getData() == null) {
					continue;
				}
				new StringBuilder().append("list of favorites downloaded: ").append(doc.getData());
				downloadFavorite(courseID, favoriteID, doc, index == data.getDocuments().size() - 1);
			}
		}
	}

	/**
	 * Reads the list entry, then fetches the shared item document of the same id.
	 */
	public void downloadFavorite(int courseID, String favoriteID, DocumentSnapshot firestoreData, boolean syncFinished) {
		FirebaseAuth auth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = auth.getCurrentUser();
		// A failed check reports only for the last document and leaves success as it is.
		if (courseID != AppUtils.getLanguageId2(contextRef.get()) || currentUser == null || AppUtils.getSdkVersionValue(contextRef.get()) == 0) {
			if (syncFinished)
				reportResult();
			return;
		}
		final String id = firestoreData.getId();
		final Map<String, Object> data = firestoreData.getData();
		if (data != null) {
			// Firestore returns numbers as Long, hence parsing through String.valueOf; a missing
			// field gives "null" and a NumberFormatException.
			final int order = Integer.parseInt(String.valueOf(data.get("order")));
			final int type = Integer.parseInt(String.valueOf(data.get("type")));
			final int languageID = Integer.parseInt(String.valueOf(data.get("language_id")));
			final Timestamp lastChange = (Timestamp) data.get("last_change");
			if (lastChange != null) {
				// Each document overwrites the stored time, so the value kept is the one from the
				// last document processed, and the next query starts after it.
				AppPreferences.setFavoritesLastChanges(contextRef.get(), lastChange.toDate().getTime());
			}

			FirebaseFirestore.getInstance().collection("app")
					.document("c_v1")
					.collection("f")
					.document(id)
					.get()
					.addOnFailureListener(e -> onFavoriteFetchFailed(e, syncFinished))
					.addOnSuccessListener(favoriteDoc -> onFavoriteDownloaded(id, languageID, type, order, courseID, syncFinished, favoriteID, favoriteDoc));
		}
	}

	private void onFavoriteFetchFailed(Exception e, boolean syncFinished) {
		new StringBuilder().append("download onFailure: ").append(e.getMessage());
		success = false;
		if (syncFinished)
			reportResult();
	}

	/**
	 * Any successful fetch sets success to true, even when a later step in this chain or another
	 * document's chain fails.
	 */
	private void onFavoriteDownloaded(String id, int languageID, int type, int order, int courseID, boolean syncFinished, String favoriteID, DocumentSnapshot firestoreData) {
		success = true;
		if (firestoreData != null) {

			// save the favorite in its own table, then download its progress
			String table = AppUtils.getFavoriteKey(contextRef.get(), id);

			new StringBuilder().append("download success table: ").append(table).append(" ").append(firestoreData.getData());

			// The table must exist before addFavorite and before markItemsSynced and insertItems,
			// which touch it only when hasTable is true.
			FavoritesDatabase.getInstance(contextRef.get()).ensureTable(table);

			cache.addFavorite(id, languageID, type, order);

			// download progress
			downloadProgress(courseID, table, id, type, order, firestoreData.getData(), syncFinished);
		} else {
			downloadProgress(courseID, favoriteID, id, 0, 0, null, syncFinished);
		}
		// FavoriteEvent(2) is posted now, before the progress for the last favorite has arrived.
		if (syncFinished) {
			EventBus.getDefault().post(new FavoriteEvent(2));
		}
	}

	/**
	 * Reads the user's progress document for the favorite; when a check fails, only the last
	 * document reports.
	 */
	public final void downloadProgress(int courseID, String table, String favoriteID, int type, int order, Map<String, Object> data, boolean syncFinished) {
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
		if (courseID == AppUtils.getLanguageId2(contextRef.get()) && AppUtils.getSdkVersionValue(contextRef.get()) != 0 && favoriteID != null && currentUser != null) {
			new StringBuilder().append("downloadProgress for user: ").append(AppUtils.getUserDocId(currentUser)).append(" table: ").append(table);
			FirebaseFirestore.getInstance().collection("app")
					.document("c_v1")
					.collection("u")
					.document(AppUtils.getUserDocId(currentUser))
					.collection("p")
					.document(favoriteID)
					.get()
					.addOnFailureListener(e -> onProgressFetchFailed(e, syncFinished))
					.addOnSuccessListener(firestoreData -> onProgressDownloaded(data, courseID, table, type, order, syncFinished, firestoreData));
		} else if (syncFinished) {
			reportResult();
		}
	}

	private void onProgressFetchFailed(Exception e, boolean syncFinished) {
		new StringBuilder().append("onFailure: ").append(e.getMessage()).append(" ");
		success = false;
		if (syncFinished)
			reportResult();
	}

	/**
	 * data is the shared item document; null means only progress is applied.
	 */
	private void onProgressDownloaded(Map data, int courseID, String table, int type, int order, boolean syncFinished, DocumentSnapshot firestoreData) {
		new StringBuilder().append("onSuccess: ").append(firestoreData.getId()).append(" ").append(firestoreData.getData());
		if (data != null) {
			try {
				// Clears the local items first, so that insertItems rebuilds the table from the
				// cloud copy alone. The finally block still writes progress and reports if parsing
				// throws, and the exception then propagates.
				markItemsSynced(courseID, table);
				insertItems(table, courseID, data, type, order);
			} finally {
				insertProgress(contextRef.get(), courseID, table, firestoreData.getData());
				if (syncFinished) {
					if (!AppPreferences.isFavoritesSynced(contextRef.get()))
						AppPreferences.setFavoritesSync(contextRef.get(), true);
					// After the last favorite, startSync resumes any shared favorite saved while
					// syncing, and then the result is reported.
					startSync();
					reportResult();
				}
			}
		} else {
			insertProgress(contextRef.get(), courseID, table, firestoreData.getData());
			if (syncFinished) {
				if (!AppPreferences.isFavoritesSynced(contextRef.get()))
					AppPreferences.setFavoritesSync(contextRef.get(), true);
				startSync();
				reportResult();
			}
		}
	}

	/**
	 * Runs after the user's list entry is deleted; it marks the progress document as deleted
	 * instead of removing it, and uploadProgress later writes false back.
	 */
	public static void onFavoriteDeleted(FirebaseFirestore db, FirebaseUser currentUser, String favoriteDocId, Void unused) {
		Map<String, Object> data = new HashMap<>();
		data.put("deleted", true);
		db.collection("app")
				.document("c_v1")
				.collection("u")
				.document(AppUtils.getUserDocId(currentUser))
				.collection("p")
				.document(favoriteDocId)
				.set(data, SetOptions.merge());
	}

	/**
	 * favoriteKey is the local table name; without its prefix it is the cloud document id.
	 */
	public void deleteFavorite(String favoriteKey) {
		String favoriteDocID = AppUtils.removeFieldPrefix(favoriteKey);

		// remove all rows related to this favorites
		FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());
		// Without a local table nothing happens, including the cloud deletion.
		if (db.hasTable(favoriteKey)) {
			// delete items in favorites table
			db.deleteRows("favorites", "fid = ? ", new String[]{favoriteDocID});

			// finally drop the table
			db.dropTable(favoriteKey);

			//delete on cloud
			FirebaseAuth auth = FirebaseAuth.getInstance();
			FirebaseUser currentUser = auth.getCurrentUser();
			if (currentUser != null) {
				FirebaseFirestore firestore = FirebaseFirestore.getInstance();
				firestore
						.collection("app")
						.document("c_v1")
						.collection("u")
						.document(AppUtils.getUserDocId(currentUser))
						.collection("f")
						.document(favoriteDocID)
						.delete()
						.addOnSuccessListener(unused -> onFavoriteDeleted(firestore, currentUser, favoriteDocID, unused));
			}
		}
	}


	/**
	 * hash is the progress document; only its "p" map is read, and a null or empty document
	 * changes nothing.
	 */
	public final void insertProgress(Context context, int courseID, String table, final Map<String, Object> hash) {
		//insert all progress into their table
		if (hash == null || hash.isEmpty()) {
			return;
		}
		new StringBuilder().append("insert progress in table: ").append(table);

		// items can be word or phrase
		Map<String, Object> progressHash = (Map<String, Object>) hash.get("p");
		if (progressHash != null) {
			for (String key : progressHash.keySet()) {
				// Example: key "w_42" gives a word with itemID 42, and "p_7" gives a phrase with
				// itemID 7; any key without "w_" counts as a phrase.
				int type = key.contains("w_") ? TYPE_WORD : TYPE_PHRASE;
				String prefix = type == TYPE_WORD ? "w_" : "p_";
				int itemID = Integer.parseInt(key.replace(prefix, ""));
				ArrayList<Object> values = (ArrayList<Object>) progressHash.get(key);
				writeProgressRow(context, courseID, table, itemID, type, values);
			}
		}
	}

	/**
	 * values holds answered, lastAnswer and cycle, then a Timestamp, in the layout written by
	 * loadProgressMap; a non-empty list needs all four entries. A missing Timestamp stores 0.
	 */
	public final void writeProgressRow(Context context, int courseID, String table, int itemID, int type, ArrayList<Object> values) {
		if (values != null && !values.isEmpty()) {
			ContentValues cv = new ContentValues();
			cv.put("answered", Integer.parseInt(String.valueOf(values.get(0))));
			cv.put("lastAnswer", Integer.parseInt(String.valueOf(values.get(1))));
			cv.put("cycle", Integer.parseInt(String.valueOf(values.get(2))));
			Timestamp timestamp = values.get(3) instanceof Timestamp ? (Timestamp) values.get(3) : null;
			cv.put("timestamp", timestamp != null ? timestamp.toDate().getTime() : 0L);
			FavoritesDatabase db = FavoritesDatabase.getInstance(context);
			// Only existing rows are updated, so progress for items that insertItems did not
			// create is dropped.
			if (db.isOpen() && db.hasTable(table)) {
				db.updateRows(table, cv, "courseID = ? and itemID = ? and typeID = ?", new String[]{String.valueOf(courseID), String.valueOf(itemID), String.valueOf(type)});
			}
		}
	}

	/**
	 * Deletes every item except the root group and marks the root group as synced.
	 */
	public final void markItemsSynced(int courseID, String table) {
		// Rows kept are groups whose parentID is 0 or whose itemID is 1; every word, phrase and
		// other group of the course is deleted.
		FavoritesDatabase db = FavoritesDatabase.getInstance(contextRef.get());
		if (db.isOpen() && db.hasTable(table) && db.hasTable(table)) {
			db.deleteRows(table, "courseID = ? and ((parentID != ? and itemID != ? and typeID = ?) or typeID != ?)", new String[]{String.valueOf(courseID), "0", "1", String.valueOf(TYPE_GROUP), String.valueOf(TYPE_GROUP)});
			ContentValues syncedValues = new ContentValues();
			syncedValues.put("sync", 1);
			// Then only the group with parentID 0 and itemID 1 gets sync set to 1.
			db.updateRows(table, syncedValues, "courseID = ? and parentID = ? and itemID = ? and typeID = ?", new String[]{String.valueOf(courseID), "0", "1", String.valueOf(TYPE_GROUP)});
		}
	}

	/**
	 * Insert a favorites in db
	 */
	public final void insertItems(String table, int courseID, Map<String, Object> hash, int type, int order) {
		// Rebuilds a favorite's rows from its shared document. Groups are upserted one by one, and
		// words and phrases are collected into a single batch; type is the favorite's type and
		// must be 1, 2 or 3.
		new StringBuilder().append("insert items in table: ").append(table);
		if (hash == null) {
			return;
		}

		// not supported type
		if (type != TYPE_GROUP && type != TYPE_WORD && type != TYPE_PHRASE) {
			return;
		}

		final ArrayList<ItemBatch.ItemBatchEntry> favoritesItem = new ArrayList<>();
		for (String key : hash.keySet()) {

			// Any top-level key containing "groups" holds the items; keys such as uid or
			// last_change only reach the else branch, where only "games" is used.
			if (key.contains("groups")) {
				final Map<String, Object> groupsHashMap = (Map<String, Object>) hash.get("groups");
				if (groupsHashMap != null) {
					for (String itemsKey : groupsHashMap.keySet()) {
						if (String.valueOf(itemsKey).contains("g_")) {
							Map<String, Object> group = (Map<String, Object>) groupsHashMap.get(itemsKey);
							if (group != null) {
								// group
								String groupKey = itemsKey.replace("g_", "");
								StringTokenizer stringTokenizer = new StringTokenizer(groupKey, "_");
								int parentID = Integer.parseInt(stringTokenizer.nextToken());
								int itemID = Integer.parseInt(stringTokenizer.nextToken());
								// The top-level group takes the favorite's own order, and the
								// others use their stored "o".
								int groupOrder = parentID == 0 ? order : Integer.parseInt(String.valueOf(group.get("o")));
								String title = String.valueOf(group.get("t"));
								cache.upsertGroup(table, courseID, parentID, itemID, title, groupOrder, 1);
							}
						} else {
							// Example: "w_1_42" mapped to 3 gives a word with parentID 1, itemID
							// 42 and order 3.
							int typeID = itemsKey.contains("w_") ? TYPE_WORD : TYPE_PHRASE;
							String prefix = typeID == TYPE_WORD ? "w_" : "p_";
							String itemKey = itemsKey.replace(prefix, "");
							StringTokenizer stringTokenizer = new StringTokenizer(itemKey, "_");
							int parentID = Integer.parseInt(stringTokenizer.nextToken());
							int itemID = Integer.parseInt(stringTokenizer.nextToken());
							int itemOrder = Integer.parseInt(String.valueOf(groupsHashMap.get(itemsKey)));

							favoritesItem.add(new ItemBatch.ItemBatchEntry(parentID, itemID, typeID, itemOrder, 0, 0, 0L, 1));

							new StringBuilder().append(table).append(" ").append(courseID).append(" ").append(parentID)
									.append(" ").append(itemID).append(" ").append(typeID).append(" ").append(itemOrder);
						}
					}
				}
			} else {
				// game
				Object value = hash.get(key);
				// Firestore returns the numbers as Long; they are stored as Integer in the
				// preferences under the table name.
				if ("games".equals(key) && value != null) {
					ArrayList<Long> normalGames = (ArrayList<Long>) value;
					ArrayList<Integer> games = new ArrayList<>();
					for (Long item : normalGames) {
						games.add(Integer.parseInt(String.valueOf(item)));
					}
					AppPreferences.setFavoriteGames(contextRef.get(), table, games);
				}
				new StringBuilder().append(key).append(": ").append(value);
			}
		}

		// With no words or phrases no batch is written, so groups alone can exist.
		if (!favoritesItem.isEmpty()) {
			ItemBatch itemBatch = new ItemBatch(table, courseID, favoritesItem);
			cache.upsertBatch(itemBatch);
		}
	}

	/**
	 * Upload step for the favorite at index order: writes its entry in the user's list, and
	 * onFavoriteUploaded continues the chain.
	 */
	public final void uploadFavoriteAt(int courseID, ArrayList<FavoriteItem2> favoriteItems, int order) {
		FirebaseAuth auth = FirebaseAuth.getInstance();
		FirebaseUser currentUser = auth.getCurrentUser();
		if (courseID != AppUtils.getLanguageId2(contextRef.get()) || currentUser == null) {
			success = false;
			// A failure at index 0 comes before any cloud call, so onPostExecute reports it; later
			// indexes must report here.
			if (chainStarted)
				reportResult();
			return;
		}

		FavoriteItem2 favoriteItem = favoriteItems.get(order);
		String favoriteID = AppUtils.removeFieldPrefix(favoriteItem.getFavoriteId());

		// Only items the repository treats as unsynced are uploaded, so the shared document
		// changes by merge rather than being replaced.
		final ArrayList<CourseItem> items = cache.loadUnsyncedItems(contextRef.get(), favoriteItem.getFavoriteId(), courseID);

		Map<String, Object> data = buildUploadMap(items);
		new StringBuilder().append("items to upload: ").append(data);

		// Changed games are added even when no items are, which makes data non-empty and forces
		// the shared write.
		boolean isGamesUpdated = AppPreferences.isFavoriteGamesChanged(contextRef.get(), favoriteItem.getFavoriteId());
		if (isGamesUpdated) {
			List<Integer> games = AppPreferences.getFavoriteGames(contextRef.get(), favoriteItem.getFavoriteId());
			if (!games.isEmpty()) {
				data.put("games", games);
			}
		}

		final FirebaseFirestore db = FirebaseFirestore.getInstance();
		// The server timestamp makes this entry newer than the stored time, so the download step
		// of the same run fetches it back.
		final Map<String, Object> docData = new HashMap<>();
		docData.put("last_change", FieldValue.serverTimestamp());
		docData.put("order", favoriteItem.getOrder());
		docData.put("language_id", courseID);
		docData.put("type", favoriteItem.getType());

		new StringBuilder().append("favoriteID: ").append(favoriteID);

		// Set just before the first cloud call, so onPostExecute no longer reports.
		chainStarted = true;
		db.collection("app")
				.document("c_v1")
				.collection("u")
				.document(AppUtils.getUserDocId(currentUser))
				.collection("f")
				.document(favoriteID)
				.set(docData, SetOptions.merge())
				.addOnSuccessListener(unused -> onFavoriteUploaded(data, favoriteItem, currentUser, courseID, db, favoriteID, favoriteItems, order, items, unused))
				.addOnFailureListener(e -> onFavoriteWriteFailed(e));
	}

	/**
	 * Builds the item map in the key format that insertItems parses. Items with status 2 are
	 * replaced by FieldValue.delete() instead of their values. An empty list gives an empty map, which makes
	 * onFavoriteUploaded skip the shared write.
	 */
	public final Map<String, Object> buildUploadMap(ArrayList<CourseItem> items) {
		Map<String, Object> map = new HashMap<>();
		if (!items.isEmpty()) {
			final HashMap<String, Object> groups = new HashMap<>();
			for (CourseItem item : items) {
				if (item.getType() == TYPE_GROUP) {
					HashMap<String, Object> values = new HashMap<>();
					values.put("o", item.getOrder());
					values.put("t", item.getTitle());
					// Example: group 1 under parent 0 with order 2 and title "Verbs" becomes
					// "g_0_1" mapped to {o: 2, t: "Verbs"}; word 42 under group 1 with order 5
					// becomes "w_1_42" mapped to 5.
					String key = "g_" + item.getParentId() + "_" + item.getItemId();

					Object value = item.getStatus() == 2 ? FieldValue.delete() : values;
					groups.put(key, value);
				} else {
					String key = item.getType() == TYPE_WORD ? "w_" : "p_";
					key += item.getParentId() + "_" + item.getItemId();
					groups.put(key, item.getStatus() == 2 ? FieldValue.delete() : Integer.valueOf(item.getOrder()));
				}
			}
			map.put("groups", groups);
		}
		return map;
	}

	/**
	 * Comma separated ids of all non-group items under the given parent, searched recursively.
	 */
	public final String collectItemIds(int parentID, ArrayList<CourseItem> items) {
		// Example: a group 5 under 1, a word 42 under 1 and a word 7 under 5 give "7,42," and then
		// "7,42". Parent links must form a tree, since a cycle would recurse without end.
		StringBuilder builder = new StringBuilder();
		for (CourseItem item : items) {
			if (item.getParentId() == parentID) {
				if (item.getType() == TYPE_GROUP) {
					builder.append(collectItemIds(item.getItemId(), items));
					continue;
				}
				builder.append(item.getItemId());
				builder.append(",");
			}
		}
		// Only the call for parent 1 trims the last comma; inner calls keep it so their results
		// can be joined.
		return (builder.length() > 0 && parentID == 1 ? new StringBuilder(builder.substring(0, builder.length() - 1)) : builder)
				.toString();
	}

	/**
	 * Builds the progress document for one favorite from its local table, using the item ids under
	 * group 1 as the filter.
	 */
	public final Map<String, Object> loadProgressMap(Context context, String table, ArrayList<CourseItem> items) {
		Map<String, Object> map = new HashMap<>();
		if (items != null && !items.isEmpty()) {
			String itemIds = collectItemIds(1, items);
			Map<String, Object> progress = new HashMap<>();
			FavoritesDatabase db = FavoritesDatabase.getInstance(context);
			if (db.isOpen() && db.hasTable(table)) {
				// itemIds is joined into the SQL as a comma list; the query filters on itemID
				// only, not on course or type.
				Cursor cursor = db.rawQuery("Select * from " + table + " where itemID in (" + itemIds + ")");
				if (cursor != null) {
					if (db.isOpen() && cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							// Only answered rows are uploaded; the values follow the order that
							// writeProgressRow reads.
							if (cursor.getInt(cursor.getColumnIndex("answered")) == 1) {
								int typeID = cursor.getInt(cursor.getColumnIndex("typeID"));
								int itemID = cursor.getInt(cursor.getColumnIndex("itemID"));
								// Progress keys carry only the item id, unlike the parent_item
								// keys used for items.
								String key = (typeID == TYPE_WORD ? "w_" : "p_") + itemID;
								ArrayList<Object> values = new ArrayList<>();
								values.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("answered"))));
								values.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("lastAnswer"))));
								values.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("cycle"))));
								long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
								Date date = new Date();
								date.setTime(timestamp);
								values.add(new Timestamp(date));
								Object value = values;
								// a deleted item removes its progress on the cloud
								if (isDeletedItem(itemID, typeID, items)) {
									value = FieldValue.delete();
								}
								progress.put(key, value);
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			}
			// With no answered rows the map stays empty, and uploadProgress skips the upload.
			if (!progress.isEmpty()) {
				map.put("p", progress);
				map.put("last_change", FieldValue.serverTimestamp());
			}
		}
		return map;
	}

	/**
	 * True only when exactly one item matches both id and type and it has status 2. Example: a
	 * word listed under two groups with one copy deleted counts twice and gives false.
	 */
	public final boolean isDeletedItem(int itemID, int type, ArrayList<CourseItem> items) {
		int count = 0;
		boolean deleted = false;
		for (CourseItem item : items) {
			if (item.getItemId() == itemID && item.getType() == type) {
				if (item.getStatus() == 2) {
					deleted = true;
				}
				count++;
			}
		}
		return count == 1 && deleted;
	}

	/**
	 * A failed fetch of the shared document drops the saved id and clears running silently.
	 */
	private void onDownloadFailed(Exception e) {
		running = false;
		AppPreferences.clearSavedFavorite(contextRef.get());
		new StringBuilder().append("download onFailure: ").append(e.getMessage());
	}

	/**
	 * Decides from the shared document what to ask: a language_id key leads to the exists message,
	 * the share confirmation or the subscribe dialog; a missing document leads to fa_sh_di_un.
	 */
	private void applyRemoteFavorites(FirebaseUser currentUser, String favoriteDocId, DocumentSnapshot firestoreData) {
		if (AppUtils.getSdkVersionValue(contextRef.get()) == 0) {
			running = false;
			AppPreferences.clearSavedFavorite(contextRef.get());
			return;
		}
		if (firestoreData != null) {

			final Map<String, Object> data = firestoreData.getData();
			if (data != null) {
				// Keys come in map order, and each one is handled separately.
				for (String key : data.keySet()) {
					if (key.contains("language_id")) {
						final int languageID = Integer.parseInt(String.valueOf(data.get(key)));
						if (SubscriptionManager.getInstance(contextRef.get()).canAccessCourse(languageID)) {
							// Already imported: the saved id is dropped and fa_sh_di_ex is shown
							// with the root row's title, or running is cleared silently when that
							// row is missing.
							if (cache.isFavorite(AppUtils.getUserDocId(currentUser), languageID, favoriteDocId)) {
								AppPreferences.clearSavedFavorite(contextRef.get());
								CourseItem item = cache.loadRootRow(languageID, favoriteDocId);
								if (item != null) {
									String languageTitle = AppUtils.getLanguageTitle(contextRef.get(), languageID);
									showMessage(contextRef.get().getResources().getString(R.string.fa_sh_di_ex, item.getTitle(), languageTitle));
								} else {
									running = false;
									AppPreferences.clearSavedFavorite(contextRef.get());
								}
							} else {
								((BaseSignInActivity) contextRef.get()).runOnUiThread(() ->
										showShareConfirmDialog(languageID, currentUser, favoriteDocId));
							}
						} else {
							((BaseSignInActivity) contextRef.get()).runOnUiThread(this::showSubscribeDialog);
						}
					} else {
						// Any key other than language_id clears running and the saved id, but
						// dialogs already posted keep favoriteDocId and still work.
						running = false;
						AppPreferences.clearSavedFavorite(contextRef.get());
					}
				}
			} else {
				// A shared document without data is treated like a missing one.
				showMessage(contextRef.get().getResources().getString(R.string.fa_sh_di_un));
			}
		} else {
			showMessage(contextRef.get().getResources().getString(R.string.fa_sh_di_un));
		}
	}

	/**
	 * Gets the final result of one task run, at most once.
	 */
	public interface SyncListener {
		void onResult(boolean success);
	}

	/**
	 * Mutable slot for the listener, so reportResult can clear it after delivering the result.
	 */
	public static class ListenerHolder {
		public SyncListener listener;

		public static SyncListener getListener(ListenerHolder instance) {
			return instance.listener;
		}

		public static SyncListener setListener(ListenerHolder instance, SyncListener listener) {
			return instance.listener = listener;
		}
	}
}

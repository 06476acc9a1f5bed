/*
 * Keeps a local database table of store products, purchases and server-granted course access, and
 * derives from it one access status per course. computeStatus ranks the sources in a fixed order:
 * lifetime purchase, course purchase, type 1 product record, then active session rows. The result
 * is cached in the static dataStatus, which every instance shares with getInstance and
 * refreshStatus. Server changes arrive through a Firestore snapshot listener or a one-off get;
 * saveServerPurchases writes them, and processPurchaseList then recomputes the status and posts
 * EventBus events. Uploads go through Firebase callable functions, and their outcomes reach the UI
 * only through the optional SubscriptionCallbacks listeners.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.french6000.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.onesignal.OneSignal;

import app.dashboard3.BaseSignInActivity;
import app.model.BillingProduct;
import app.model.StudySession;
import app.model3.TransferTask;
import app.model4.CatalogNode;
import app.model4.NavigationEvent;
import app.database.CoursesDatabase;
import app.database.SubscriptionDatabase;
import app.notifications.NotificationScheduler;
import app.util.AppPreferences;
import app.util.AppUtils;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;

import com.android.billingclient.api.PurchaseHistoryRecord;
import app.events.CourseEvent;
import access.CoursePurchase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import org.greenrobot.eventbus.EventBus;
import app.events.ActionEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * resolveName, isUnlocked, addMonths and mapStatusToCode are called without a qualifier and are
 * not declared in this class, so they come from ProgressHelper.
 */
public class SubscriptionManager extends ProgressHelper {


    /**
     * Every query and write names this table. getInstance overwrites it with
     * AppUtils.getDatabaseName and builds a new instance when the name changes, so all instances
     * read whichever table was set last.
     */
    public static String tableName = "b_languages_user_data";
    /**
     * The constructor and both refresh methods reset this to -1. isStatusActive fills it in only
     * while it is -1, so later calls return the stored answer until the next reset.
     */
    public static int purchaseCheckState = -1; // -1 - not checked, 0 - no owned product found, 1 - owned product found
    /**
     * Shared by every instance because it is static. Null means not yet computed, and
     * refreshStatus and notifySubscriptionChanged recompute it on null. cursorToRecord also sets
     * it back to null when the table lacks an expected column.
     */
    public static TransferTask dataStatus = null;
    /**
     * The shared instance that getInstance returns and refreshSubscriptionStatus creates when
     * missing.
     */
    public static SubscriptionManager firestoreInstance;

    /**
     * Methods call mContext.get() each time, and it can return null once the context is collected.
     * Only some methods check for that before using it.
     */
    public WeakReference<Context> mContext;

    /**
     * Set after the snapshot listener is registered, so repeated listenForSubscription calls on
     * one instance add only one listener.
     */
    public boolean isSubscriptionListened;

    /**
     * Null until setErrorListener or setRefreshListener runs, so every callback use checks both
     * the holder and the listener for null.
     */
    public SubscriptionCallbacks callbacks;

    /**
     * Starts false. refreshStatus (when it recomputes) and processPurchaseList refresh it from
     * isIntroAvailable, and canStartIntro reads it.
     */
    public boolean isIntroEligible;

    /**
     * Creating an instance clears the shared purchaseCheckState and dataStatus, so any status
     * cached by an earlier instance is dropped and must be recomputed.
     */
    public SubscriptionManager(Context context) {
        mContext = new WeakReference<>(context);
        purchaseCheckState = -1;
        dataStatus = null;
    }

    /**
     * When the current database name matches tableName (ignoring case), the existing instance only
     * takes the new context. Otherwise it records the name, builds a new instance, attaches its
     * Firestore listener and force-recomputes dataStatus for the current course. The recompute has
     * to follow construction because the constructor clears dataStatus.
     */
    public static SubscriptionManager getInstance(Context context) {
        if (firestoreInstance != null) {
            if (AppUtils.getDatabaseName(context).equalsIgnoreCase(tableName)) {
                firestoreInstance.updateContext(context);
            } else {
                tableName = AppUtils.getDatabaseName(context);

                firestoreInstance = new SubscriptionManager(context);
                firestoreInstance.listenForSubscription();
                dataStatus = firestoreInstance.forceRefreshStatus(AppUtils.getLanguageId2(context));
            }
        } else {
            tableName = AppUtils.getDatabaseName(context);

            firestoreInstance = new SubscriptionManager(context);
            firestoreInstance.listenForSubscription();
            dataStatus = firestoreInstance.forceRefreshStatus(AppUtils.getLanguageId2(context));
        }
        return firestoreInstance;
    }

    /**
     * Created lazily so both setters fill the same holder object.
     */
    public SubscriptionCallbacks getOrCreateCallbacks() {
        if (callbacks == null) {
            callbacks = new SubscriptionCallbacks();
        }
        return callbacks;
    }

    public void updateContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Collects every type 1 row whose LanguageID is 0 or the given course, in cursor order, and
     * skips rows that cursorToRecord cannot convert. Returns an empty list when the context is
     * gone, the database is unavailable or nothing matches.
     */
    public final ArrayList<BillingProduct> getRecordsForCourse(int index) {
        ArrayList<BillingProduct> list = new ArrayList<>();

        if (mContext.get() != null) {
            SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
            if (localOfflineDatabase != null) {
                Cursor c = localOfflineDatabase.query("Select * from " + tableName + " where type = 1 and (LanguageID = 0 or LanguageID = " + index + ")");
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        while (!c.isAfterLast()) {
                            BillingProduct record = cursorToRecord(c);
                            if (record != null) {
                                list.add(record);
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * Looks up one type 1 row per id and uses only the first row of each cursor. A missing row
     * adds nothing, so the result can be shorter than idsList.
     */
    public ArrayList<BillingProduct> getRecordsByIds(List<String> idsList) {

        SubscriptionDatabase mSubscriptionDatabase = SubscriptionDatabase.getInstance(mContext.get());
        ArrayList<BillingProduct> records = new ArrayList<>();
        if (mSubscriptionDatabase != null) {
            for (String id : idsList) {
                // Ids that AppUtils.isPremiumProduct accepts are matched under the current course,
                // and all other ids only under LanguageID 0.
                int languageId = AppUtils.isPremiumProduct(id) ? AppUtils.getLanguageId2(mContext.get()) : 0;

                // sqlEscapeString quotes the id, so it is compared as text.
                Cursor c = mSubscriptionDatabase.query("Select * from " + tableName + " where id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + " And type = 1 and LanguageID = " + languageId);

                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        BillingProduct record = cursorToRecord(c);
                        if (record != null) {
                            if (records.isEmpty()) {
                                records.add(record);
                            } else {
                                boolean mustAdd = true;
                                for (int i = 0; i < records.size(); i++) {
                                    BillingProduct privProduct = records.get(i);
                                    // A record is skipped only when an earlier record has the same
                                    // sku (ignoring case), the new one has status 1 and its
                                    // getPriceMicros is smaller. In every other case, equal values
                                    // included, both records are kept.
                                    if (privProduct.getSku().equalsIgnoreCase(record.getSku()) && record.getStatus() == 1 && record.getPriceMicros() < privProduct.getPriceMicros()) {
                                        mustAdd = false;
                                    }
                                }
                                if (mustAdd) {
                                    records.add(record);
                                }
                            }
                        }
                    }
                    c.close();
                }
            }
        }
        return records;
    }

    /**
     * Returns the first row of any type with this id, stored under LanguageID 0 or the current
     * course. Returns null when nothing matches, when the database is unavailable, or when
     * cursorToRecord cannot convert the row.
     */
    public final BillingProduct getRecordById(String id) {
        BillingProduct record = null;
        SubscriptionDatabase mSubscriptionDatabase = SubscriptionDatabase.getInstance(mContext.get());
        if (mSubscriptionDatabase != null) {
            Cursor c = mSubscriptionDatabase.query("Select * from " + tableName + " where (LanguageID = 0  or LanguageID = " + AppUtils.getLanguageId2(mContext.get()) + ") and id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)));

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    record = cursorToRecord(c);
                }
                c.close();
            }
        }
        return record;
    }

    /**
     * Prefers the type 5 row for exactly this course with state 1. Returns a placeholder node for
     * course -1 with both flags false instead of null, so callers can call isActive directly.
     */
    public CatalogNode getPurchaseForCourse(int index) {
        CatalogNode purchase = null;

        if (mContext.get() != null) {
            SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());

            // Columns are selected in the fixed order LanguageID, skuDetails, state, uploaded,
            // purchaseToken because cursorToPurchase reads them by position.
            Cursor c = localOfflineDatabase.query("Select LanguageID, skuDetails, state, uploaded, purchaseToken from " + tableName + " where type = 5 and LanguageID = " + index + " and state = 1");
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    purchase = cursorToPurchase(c);
                } else {
                    // Runs only when no active row exists. It takes that course's
                    // com.fel.one.premium.lifetime row whatever its state, so the node returned
                    // may be inactive.
                    Cursor lifeCursor = localOfflineDatabase.query("Select LanguageID, skuDetails, state, uploaded, purchaseToken from " + tableName + " where type = 5 and LanguageID = " + index + " and id = 'com.fel.one.premium.lifetime'");
                    if (lifeCursor != null) {
                        if (lifeCursor.getCount() > 0) {
                            lifeCursor.moveToFirst();
                            purchase = cursorToPurchase(lifeCursor);
                        }
                        lifeCursor.close();
                    }
                }
                c.close();
            }
        }
        if (purchase == null) {
            return new CatalogNode(-1, "", null, "", false, false);
        }
        return purchase;
    }

    public CatalogNode getPremiumPurchase() {
        return getPurchaseForCourse(AppUtils.getLanguageId2(mContext.get()));
    }


    /*purchases*/
    public CatalogNode getLifetimePurchase(int courseId) {
        // Folds the type 5 rows stored under LanguageID 0, except com.fel.one.premium.lifetime,
        // into one main node with an optional child (the .30off sku) and alternate (the .50off
        // sku). Rows are processed in cursor order and a later row can replace an earlier slot, so
        // the result depends on row order. Returns a placeholder for course -1 when nothing is
        // found.
        CatalogNode summary = null;

        if (mContext.get() != null) {
            SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());

            String query = "Select LanguageID, skuDetails, state, uploaded, purchaseToken from " + tableName + " where type = 5 and LanguageID = 0 and id != 'com.fel.one.premium.lifetime'";

            Cursor c = localOfflineDatabase.query(query);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    CatalogNode mainPurchase = null;
                    CatalogNode secondPurchase = null;
                    CatalogNode thirdPurchase = null;
                    while (!c.isAfterLast()) {

                        int courseIndex = c.getInt(0);
                        if (courseIndex == 0 || courseIndex == courseId) {
                            SkuDetails iDetails = null;
                            JSONObject iJson;
                            try {
                                // The skuDetails column holds a JSON fragment without braces.
                                // Wrapping it in braces gives an object whose SkuDetails member
                                // feeds the SkuDetails constructor. A parse error leaves details
                                // null, and skuKey then falls back to "0".
                                iJson = new JSONObject("{" + c.getString(1) + "}");
                                final JSONObject responseObject = !iJson.isNull("SkuDetails") ? iJson.getJSONObject("SkuDetails") : null;
                                if (responseObject != null) {
                                    iDetails = new SkuDetails(responseObject.toString());
                                }
                            } catch (JSONException jErr) {
                            }

                            final String skuKey = iDetails != null ? iDetails.getSku() : "0";
                            // Any nonzero state counts as active, while uploaded is true only for
                            // exactly 1.
                            final boolean state = c.getInt(2) != 0;
                            final boolean uploaded = c.getInt(3) == 1;

                            new StringBuilder().append(c.getInt(0)).append(" ")
                                    .append(c.getInt(2)).append(" ")
                                    .append(c.getInt(3)).append(" ")
                                    .append(state).append(" ")
                                    .append(iDetails == null);

                            String token = null;
                            // An empty token, or one stored as the text null in any letter case,
                            // becomes a Java null.
                            if (c.getString(4) != null && !c.getString(4).isEmpty() && !c.getString(4).equalsIgnoreCase("null")) {
                                token = c.getString(4);
                            }

                            if (iDetails != null) {
                                // A row with the base com.fel.premium.lifetime sku becomes the
                                // main node unless an active main node already exists. Any other
                                // sku, or the base sku after an active main, can only fill the
                                // .30off or .50off slot, and other skus are ignored.
                                if (mainPurchase != null && mainPurchase.isActive() || !iDetails.getSku().equalsIgnoreCase("com.fel.premium.lifetime")) {
                                    if (iDetails.getSku().equalsIgnoreCase("com.fel.premium.lifetime.30off")) {
                                        secondPurchase = new CatalogNode(courseIndex, skuKey, iDetails, token, state, uploaded);
                                    } else if (iDetails.getSku().equalsIgnoreCase("com.fel.premium.lifetime.50off")) {
                                        thirdPurchase = new CatalogNode(courseIndex, skuKey, iDetails, token, state, uploaded);
                                    }
                                } else {
                                    mainPurchase = new CatalogNode(courseIndex, skuKey, iDetails, token, state, uploaded);
                                }
                            } else {
                                // Rows whose details could not be parsed go here. The first
                                // becomes the main node, and later ones can only switch an
                                // existing main node on when their own state is set.
                                if (mainPurchase == null) {
                                    mainPurchase = new CatalogNode(courseIndex, skuKey, null, token, state, uploaded);
                                } else {
                                    if (state) {
                                        mainPurchase.setActive(true);
                                    }
                                }

                            }

                            if (mainPurchase != null) {
                                // Runs after every row, so an active discounted node makes the
                                // main node active. Example: main row inactive, then an active
                                // .50off row, gives an active main node with that row as
                                // alternate.
                                if (secondPurchase != null && secondPurchase.isActive() || thirdPurchase != null && thirdPurchase.isActive()) {
                                    mainPurchase.setActive(true);
                                }

                                mainPurchase.setChild(secondPurchase);
                                mainPurchase.setAlternate(thirdPurchase);
                            } else {
                                // With no main node yet, the .30off node stands in, or else the
                                // .50off node, and it is treated as the main node for the rows
                                // that follow.
                                if (secondPurchase != null) {
                                    mainPurchase = secondPurchase;
                                } else {
                                    if (thirdPurchase != null) {
                                        mainPurchase = thirdPurchase;
                                    }
                                }
                            }
                        }
                        c.moveToNext();
                    }
                    summary = mainPurchase;
                }
                c.close();
            }
        }
        if (summary == null) {
            return new CatalogNode(-1, "", null, "", false, false);
        }
        return summary;
    }

    /**
     * Same aggregation for the current course id.
     */
    public CatalogNode getLifetimePurchase() {
        return getLifetimePurchase(AppUtils.getLanguageId2(mContext.get()));
    }

    /**
     * Records an active, not-yet-uploaded type 5 row for the current course with empty skuDetails.
     * A null productId is stored as the id "5" and a null token as an empty string. An update is
     * tried first, and a row is inserted only when the update reports no changed row.
     */
    public void savePurchase(String productId, String purchaseToken) {
        if (mContext == null || mContext.get() == null) {
            return;
        }
        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());

        int languageId = AppUtils.getLanguageId2(mContext.get());

        ContentValues cv = new ContentValues();

        cv.put("LanguageID", languageId);
        cv.put("id", productId != null ? productId : String.valueOf(5));
        cv.put("type", 5);
        cv.put("period", 0);
        cv.put("skuDetails", "");
        cv.put("purchaseToken", purchaseToken != null ? purchaseToken : "");
        cv.put("renew", 0);
        cv.put("autoResume", 0);
        cv.put("state", 1);
        cv.put("uploaded", 0);
        int result = localOfflineDatabase.updateRows(tableName, cv, "LanguageID=? and id='?' and type=?",
                new String[]{String.valueOf(languageId), String.valueOf(5), String.valueOf(5)});
        new StringBuilder().append(result).append(" ");
        if (result == 0) {
            localOfflineDatabase.insertRow(tableName, null, cv);
        }
    }

    /*Database*/
    public final CatalogNode cursorToPurchase(Cursor cursor) {
        // Reads the row by column position, so the query must select LanguageID, skuDetails,
        // state, uploaded and purchaseToken in that order. As in getLifetimePurchase, any nonzero
        // state counts as active, uploaded needs exactly 1, and unparsable details leave the sku
        // key "0".
        SkuDetails iDetails = null;
        JSONObject iJson;
        try {
            iJson = new JSONObject("{" + cursor.getString(1) + "}");
            final JSONObject responseObject = !iJson.isNull("SkuDetails") ? iJson.getJSONObject("SkuDetails") : null;
            if (responseObject != null) {
                iDetails = new SkuDetails(responseObject.toString());
            }
        } catch (JSONException jErr) {

        }

        final String skuKey = iDetails != null ? iDetails.getSku() : "0";
        final boolean state = cursor.getInt(2) != 0;
        final boolean uploaded = cursor.getInt(3) == 1;

        new StringBuilder().append(cursor.getInt(0)).append(" ")
                .append(cursor.getInt(2)).append(" ")
                .append(cursor.getInt(3)).append(" ")
                .append(state).append(" ")
                .append(iDetails == null);

        String token = null;
        if (cursor.getString(4) != null && !cursor.getString(4).isEmpty() && !cursor.getString(4).equalsIgnoreCase("null")) {
            token = cursor.getString(4);
        }

        return new CatalogNode(cursor.getInt(0), skuKey, iDetails, token, state, uploaded);
    }

    /**
     * Maps the row by column name, so it works with Select * queries. When a required column other
     * than id and purchaseToken is missing, it returns null and clears the shared dataStatus,
     * which forces the next status read to recompute.
     */
    public final BillingProduct cursorToRecord(Cursor cursor) {
        BillingProduct record = null;
        if (cursor != null) {
            int langIndex = cursor.getColumnIndex("LanguageID");
            int idIndex = cursor.getColumnIndex("id");

            int periodIndex = cursor.getColumnIndex("period");

            int renewIndex = cursor.getColumnIndex("renew");
            int autoResumeIndex = cursor.getColumnIndex("autoResume");

            int skuDetailIndex = cursor.getColumnIndex("skuDetails");
            int tokenIndex = cursor.getColumnIndex("purchaseToken");

            int stateIndex = cursor.getColumnIndex("state");
            int uploadedIndex = cursor.getColumnIndex("uploaded");

            if (langIndex != -1 && periodIndex != -1 && renewIndex != -1 && autoResumeIndex != -1 && skuDetailIndex != -1 && stateIndex != -1 && uploadedIndex != -1) {
                int languageIndex = cursor.getInt(langIndex);
                String productKey = cursor.getString(idIndex);
                int productPeriod = cursor.getInt(periodIndex);

                // The renew column becomes the value getPriceMicros returns, and autoResume the
                // one getExpiry returns. saveRecords writes them back the same way, and
                // getActiveRecord compares getPriceMicros with the renew column.
                long productRenew = cursor.getLong(renewIndex);
                long productExpiry = cursor.getLong(autoResumeIndex);

                // A one-character id is read as the kind number: the id "5" that savePurchase
                // writes gives kind 5. Any longer id gives kind 1.
                int productKind = productKey.length() == 1 ? Integer.parseInt(productKey) : 1;
                int productStatus = cursor.getInt(stateIndex);

                JSONObject j;
                SkuDetails details = null;
                // An empty or null skuDetails skips parsing, and a parse failure also leaves
                // details null rather than dropping the record.
                if (cursor.getString(skuDetailIndex) != null && !cursor.getString(skuDetailIndex).isEmpty()) {
                    try {
                        j = new JSONObject("{" + cursor.getString(skuDetailIndex) + "}");
                        final JSONObject responseObject = !j.isNull("SkuDetails") ? j.getJSONObject("SkuDetails") : null;
                        if (responseObject != null) {
                            details = new SkuDetails(responseObject.toString());
                        }
                    } catch (JSONException err) {
                        new StringBuilder().append(err.getMessage()).append(" error json");
                    }
                }

                new StringBuilder().append(languageIndex).append(" ")
                        .append(productKey).append(" ").append(productRenew).append(" ")
                        .append(productKind).append(" ").append(productStatus);

                String productToken = null;
                if (tokenIndex != -1) {
                    // Treats null, empty and the text NULL in any letter case as no token. A query
                    // without the token column also gives a null token.
                    if (cursor.getString(tokenIndex) == null || cursor.getString(tokenIndex).isEmpty() || cursor.getString(tokenIndex).equalsIgnoreCase("NULL")) {
                        productToken = null;
                    } else {
                        productToken = cursor.getString(tokenIndex);
                    }
                }

                record = new BillingProduct(languageIndex, productKey, details, productKind, productPeriod, productRenew, productExpiry, productStatus, productToken, cursor.getInt(uploadedIndex) == 1);
            } else {
                new StringBuilder().append(langIndex).append(" ").append(periodIndex).append(" ")
                        .append(renewIndex).append(" ").append(autoResumeIndex).append(" ")
                        .append(skuDetailIndex).append(" ").append(stateIndex).append(" ").append(uploadedIndex);

                dataStatus = null;
            }
        }
        return record;
    }

    /**
     * Lists rows of types 2, 3, 4 and 7 with nonzero state as StudySession objects, each titled
     * from LanguageTranslations in CoursesDatabase. The title is in the language given by
     * AppUtils.getCurrentIndex. A row whose title lookup finds nothing is left out.
     */
    public ArrayList<StudySession> getActiveSubscriptions() {
        final ArrayList<StudySession> courses = new ArrayList<>();

        if (mContext.get() != null) {
            SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
            CoursesDatabase db = CoursesDatabase.getInstance(mContext.get());

            int language = AppUtils.getCurrentIndex(mContext.get());

            if (localOfflineDatabase != null) {
                // StudySession is built from these positions in this order: LanguageID, Type,
                // Renew, State, uploaded, period.
                Cursor c = localOfflineDatabase.query("Select LanguageID, Type, Renew, State, uploaded, period from " + tableName + " where (Type = 2 or Type = 3 or Type = 4 or Type = 7) and State != 0");
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        while (!c.isAfterLast()) {
                            StudySession summary = null;

                            new StringBuilder().append(c.getInt(0)).append(" ")
                                    .append(c.getInt(1)).append(" ")
                                    .append(c.getLong(2)).append(" ").
                                    append(c.getInt(3));

                            // A row stored under LanguageID 0 takes its title from the current
                            // course, but the session keeps course id 0.
                            Cursor names = db.query("Select LanguageTitle from LanguageTranslations where LanguageIDFrom = " + (c.getInt(0) == 0 ? AppUtils.getLanguageId2(mContext.get()) : c.getInt(0)) + " and LanguageIDTo = " + language);
                            if (names != null) {
                                if (names.getCount() > 0) {
                                    names.moveToFirst();
                                    summary = new StudySession(c.getInt(0), names.getString(0), c.getInt(1), c.getLong(2), c.getInt(3), c.getInt(4) == 1, c.getInt(5));
                                    courses.add(summary);
                                }
                                names.close();
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
            }
        }
        return courses;
    }

    /**
     * Returns the stored details text of the first row with this id that has any, from any course
     * or type, or an empty string when there is none.
     */
    public final String getSkuDetailsJson(String id) {
        String details = "";

        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());

        if (localOfflineDatabase != null) {
            Cursor c = localOfflineDatabase.query("Select skuDetails from " + tableName + " where id = " + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + " and skuDetails IS NOT NULL");
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    details = c.getString(0);
                }
                c.close();
            }
        }
        return details;
    }

    /**
     * A record beats the current best when its getPriceMicros (the stored renew time) is later
     * than data.getSize(), it belongs to course 0 or courseID, its status is nonzero and that time
     * is still after network time. computeStatus feeds in each record and raises getSize to the
     * winner's value, so the latest valid renewal wins. Example: size 0 and a renew one day ahead
     * qualifies.
     */
    public final boolean isBetterProduct(BillingProduct product, TransferTask data, int courseID) {
        return product != null && (product.getPriceMicros() > data.getSize()) && (product.getIndex() == 0 || product.getIndex() == courseID) && product.getStatus() != 0 && product.getPriceMicros() > AppUtils.getNetworkTime();
    }

    /**
     * Type 2 rows stay valid for one day (86400000 ms) past their renew time, and other types only
     * until renew. Example: renew twelve hours ago is valid for type 2 but not for type 3. The
     * renew time must also beat data.getSize(), so the latest valid row wins.
     */
    public final boolean isSummaryValid(StudySession summary, TransferTask data, int courseID) {
        boolean summaryStatus = false;
        if (summary != null && summary.getRenew() > data.getSize()) {
            new StringBuilder().append(summary.getType()).append(" ").append(summary.getCourseId())
                    .append(" ").append(summary.getRenew()).append(" ").append(summary.getPeriod())
                    .append(" ").append(summary.getState());
            if (summary.getCourseId() == 0 || summary.getCourseId() == courseID) {
                if (summary.getState() != 0) {
                    if (((summary.getType() == 2) && (summary.getRenew() > AppUtils.getNetworkTime() - 86400000L)) || ((summary.getType() != 2) && (summary.getRenew() > AppUtils.getNetworkTime()))) {
                        summaryStatus = true;
                    }
                }
            }
        }
        return summaryStatus;
    }

    /*Reset*/
    public void resetExpiredRecords() {
        // First deactivates type 1 rows whose renew time has passed, zeroing renew, state and
        // uploaded. Then it deletes rows of type other than 2 and 5 with no skuDetails, renew
        // before network time and uploaded 1. The update runs first and sets uploaded to 0, so the
        // delete keeps the expired type 1 rows it just reset.
        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
        if (localOfflineDatabase != null) {
            ContentValues cv = new ContentValues();
            cv.put("renew", 0);
            cv.put("state", 0);
            cv.put("uploaded", 0);
            localOfflineDatabase.updateRows(tableName, cv, "type = 1 and renew < ?", new String[]{String.valueOf(AppUtils.getNetworkTime())});

            localOfflineDatabase.deleteRows(tableName, "(type != 2 and (skuDetails IS NULL or skuDetails = '')) and ((type = 2 and renew < ? ) or (type != 2 and renew < ? )) and type != ? and uploaded = 1 ",
                    new String[]{String.valueOf(AppUtils.getNetworkTime() - 86400000L), String.valueOf(AppUtils.getNetworkTime()), String.valueOf(5)});
        }
    }

    /**
     * Zeros uploaded and state on every type 5 row, so every stored purchase reads as inactive
     * until saveSkuDetails or savePurchase writes it again.
     */
    public void resetUploadedFlags() {
        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
        if (localOfflineDatabase != null) {
            ContentValues cv = new ContentValues();
            cv.put("uploaded", 0);
            cv.put("state", 0);
            localOfflineDatabase.updateRows(tableName, cv, "type == ? ", new String[]{String.valueOf(5)});
        }
    }

    public final long getOneMonthBefore(long networkTime) {
        Calendar result = AppUtils.getDefaultCalendar();
        result.setTimeInMillis(networkTime);
        result.set(Calendar.MONTH, -1);
        return result.getTimeInMillis();
    }

    /**
     * Posts NavigationEvent 22 unless the cached status is kind 1 with flags other than 0, 1 and 5
     * and a size not yet passed. In that case it posts NavigationEvent 21 with flags and size, but
     * only if AppUtils.shouldShowOffer agrees. It recomputes the cache only when it is null.
     */
    public void notifySubscriptionChanged() {
        if (mContext.get() != null) {
            int languageID = AppUtils.getLanguageId2(mContext.get());
            if (dataStatus == null) {
                dataStatus = refreshStatus(languageID);
            }
            if (dataStatus.getKind() == 1) {
                if (dataStatus.getFlags() == 0 || dataStatus.getFlags() == 1 || dataStatus.getFlags() == 5 || dataStatus.getSize() < AppUtils.getNetworkTime()) {
                    EventBus.getDefault().post(new NavigationEvent(22));
                } else {
                    if (AppUtils.shouldShowOffer(mContext.get(), dataStatus)) {
                        EventBus.getDefault().post(new NavigationEvent(21, dataStatus.getFlags(), dataStatus.getSize()));
                    }
                }
            } else {
                EventBus.getDefault().post(new NavigationEvent(22));
            }
            // Only the NO value is ever sent from here, and an eligible user gets no tag.
            if (!isEligibleForIntroPrice()) {
                OneSignal.sendTag("eligibleForIntroductoryPrice", "NO");
            }
        }
    }

    /**
     * Returns a one-entry list for the first access source found. An active lifetime or course
     * purchase gives {5, 0, 1}. Next, a default-named type 1 record with status neither 0 nor 5
     * gives {1, count, status}. Last, a session for the course renewed within the last day gives
     * {type, courseId, 1}. With nothing found, the entry is new int[2], i.e. {0, 0}.
     */
    public final ArrayList<int[]> buildAccessTypes(int courseId) {
        final ArrayList<int[]> purchaseStatus = new ArrayList<>();
        CatalogNode longPurchase = getLifetimePurchase(courseId);
        if (longPurchase != null && longPurchase.isActive()) {
            purchaseStatus.add(new int[]{5, 0, 1});
        }

        if (purchaseStatus.isEmpty()) {
            CatalogNode purchase = getPurchaseForCourse(courseId);
            if (purchase != null && purchase.isActive()) {
                purchaseStatus.add(new int[]{5, 0, 1});
            }
        }

        if (purchaseStatus.isEmpty()) {
            ArrayList<BillingProduct> oneRecords = getRecordsByIds(AppUtils.getDefaultNames());
            if (oneRecords != null && !oneRecords.isEmpty()) {
                for (BillingProduct tempRecord : oneRecords) {
                    if (tempRecord.getStatus() != 0 && tempRecord.getStatus() != 5) {
                        // Only the first qualifying record is used, in the order getRecordsByIds
                        // returned them.
                        purchaseStatus.add(new int[]{1, tempRecord.getCount(), tempRecord.getStatus()});
                        break;
                    }
                }
            }
        }

        if (purchaseStatus.isEmpty()) {
            ArrayList<StudySession> activeSubscriptions = getActiveSubscriptions();
            if (activeSubscriptions != null && !activeSubscriptions.isEmpty()) {
                for (StudySession summary : activeSubscriptions) {
                    if (summary.getCourseId() == 0 || summary.getCourseId() == courseId) {
                        // Unlike isSummaryValid, this applies the one-day grace to every session
                        // type, not only type 2.
                        if (isWithinLastDay(summary.getRenew())) {
                            purchaseStatus.add(new int[]{summary.getType(), courseId, 1});
                            break;
                        }
                    }
                }
            }
        }

        if (purchaseStatus.isEmpty()) {
            purchaseStatus.add(new int[2]);
        }
        return purchaseStatus;
    }

    /**
     * True when any active session of type 7 belongs to course 0 or the current course.
     */
    public boolean hasLifetimeAccess() {
        final ArrayList<StudySession> activeSubscriptions = getActiveSubscriptions();
        if (activeSubscriptions != null && !activeSubscriptions.isEmpty()) {
            for (StudySession summary : activeSubscriptions) {
                if (summary.getType() == 7 && (summary.getCourseId() == 0 || summary.getCourseId() == AppUtils.getLanguageId2(mContext.get()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Zero means no renew time and is never accepted. Otherwise any renew later than 24 hours
     * before network time counts, future times included. Example: now 100000000 and renew 20000000
     * gives 20000000 > 13600000, so true.
     */
    public final boolean isWithinLastDay(long renew) {
        Calendar now = AppUtils.getDefaultCalendar();
        now.setTimeInMillis(AppUtils.getNetworkTime());
        return (renew != 0) && (renew > now.getTimeInMillis() - 86400000);
    }

    /*Intro price*/
    public boolean isEligibleForIntroPrice() {
        Calendar calendar = AppUtils.getDefaultCalendar();
        calendar.setTimeInMillis(AppUtils.getNetworkTime());

        // Returns false as soon as either 12-month discounted sku has a stored record with nonzero
        // status. With no stored records for them it returns true.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("com.fel.all.subscription.12month.30off");
        skuList.add("com.fel.all.subscription.12month.50off");

        ArrayList<BillingProduct> records = getRecordsByIds(skuList);
        if (records != null && !records.isEmpty()) {
            for (BillingProduct iRecord : records) {
                if (iRecord.getStatus() != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Passes zero dates, so the request carries no renewable flag or start and end dates.
     */
    public void sendSubscription(final String action, final int courseId) {
        sendSubscriptionToServer(action, courseId, true, 0, 0);
    }

    /**
     * Routes through the same sign-in and upload path as uploadPurchase, with only the history
     * slot filled.
     */
    public void uploadPurchaseRecord(final PurchaseHistoryRecord purchase) {
        uploadPurchaseWithAuth(null, purchase);
    }

    public void uploadPurchase(final Purchase purchase) {
        uploadPurchaseWithAuth(purchase, null);
    }

    /**
     * Scans active, unexpired type 1 rows tied to a specific course and keeps the last convertible
     * one in cursor order. Returns true when that last row belongs to a course other than the
     * current one, so with several such courses the row order decides.
     */
    public boolean hasOtherCourseSubscription() {
        SubscriptionDatabase mSubscriptionDatabase = SubscriptionDatabase.getInstance(mContext.get());
        BillingProduct activeRecord = null;

        if (mSubscriptionDatabase != null) {
            Cursor c = mSubscriptionDatabase.query("Select * from " + tableName + " where type = 1 And state != 0 and renew > " + AppUtils.getNetworkTime() + " and LanguageID != 0");
            if (c != null) {
                if (c.getCount() > 0) {
                    AppUtils.getOneSubscriptionIds();
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        if (c.getColumnIndex("id") != -1) {
                            activeRecord = cursorToRecord(c);
                        }
                        c.moveToNext();
                    }
                }
                c.close();
            }
        }
        new StringBuilder().append(activeRecord != null ? activeRecord.getIndex() : "").append(" ")
                .append(activeRecord != null && activeRecord.getIndex() != AppUtils.getLanguageId2(mContext.get()) && activeRecord.getStatus() != 0);

        return activeRecord != null && activeRecord.getIndex() != AppUtils.getLanguageId2(mContext.get()) && activeRecord.getStatus() != 0;
    }

    public BillingProduct getActiveRecord(int courseId) {
        SubscriptionDatabase mSubscriptionDatabase = SubscriptionDatabase.getInstance(mContext.get());
        BillingProduct activeRecord = null;

        if (mSubscriptionDatabase != null) {
            Cursor c = mSubscriptionDatabase.query("Select * from " + tableName + " where type = 1 And state != 0 and renew > " + AppUtils.getNetworkTime() + " and LanguageID = " + courseId);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        // prefer the record with the longer period or the later renewal
                        if (activeRecord == null || activeRecord.getCount() < c.getInt(c.getColumnIndex("period"))
                                || activeRecord.getPriceMicros() < c.getLong(c.getColumnIndex("renew"))) {
                            activeRecord = cursorToRecord(c);
                        }
                        c.moveToNext();
                    }
                }
                c.close();
            }
        }
        // Returns a placeholder for course -1 with status 0 instead of null when no active record
        // exists.
        return activeRecord == null ? new BillingProduct(-1, "", null, -1, -1, 0L, 0L, 0, "", false) : activeRecord;
    }

    /**
     * Goes through getInstance, so a context whose database name differs from tableName rebuilds
     * the shared instance and recomputes dataStatus before the lookup. Returns the first matching
     * record or null.
     */
    public BillingProduct findRecord(Context context, String name) {
        ArrayList<String> products = new ArrayList<>();
        products.add(name);

        ArrayList<BillingProduct> records = SubscriptionManager.getInstance(context).getRecordsByIds(products);
        if (!records.isEmpty()) {
            return records.get(0);
        }
        return null;
    }

    /**
     * Registers a Firestore listener on the signed-in user's access collection and sends every
     * snapshot to processPurchaseList. It returns without registering when no user is signed in or
     * AppUtils.getSdkVersionValue is 0, and a later call can register once those conditions
     * change.
     */
    public final void listenForSubscription() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser == null || AppUtils.getSdkVersionValue(mContext.get()) == 0) {
            return;
        }

        FirebaseFirestore mDatabase = FirebaseFirestore.getInstance();
        AppUtils.getUserDocId(mCurrentUser);
        if (!isSubscriptionListened) {
            mDatabase.collection("app").document("subscription_v1")
                    .collection("status").document(AppUtils.getUserDocId(mCurrentUser))
                    .collection("access")
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot documentSnapshot, FirebaseFirestoreException error) {
                            // On a listener error no records change, but the refresh listener
                            // still fires so the UI can stop waiting.
                            if (error != null) {
                                new StringBuilder().append("task : ").append(error.getMessage());
                                if (callbacks != null && callbacks.refreshListener != null) {
                                    callbacks.refreshListener.onRefresh();
                                }
                                return;
                            }
                            if (documentSnapshot != null) {
                                processPurchaseList(documentSnapshot.getDocuments());
                            }
                        }
                    });
            isSubscriptionListened = true;
        }
    }

    /**
     * Recomputes only when nothing is cached or the cache belongs to a different specific course.
     * A cached status with id 0 is reused for any course. Example: cached id 3 serves course 3 but
     * is recomputed for course 4. A recompute also refreshes isIntroEligible and resets
     * purchaseCheckState.
     */
    public TransferTask refreshStatus(int courseID) {
        if (dataStatus == null || (dataStatus.getId() != 0 && dataStatus.getId() != courseID)) {
            dataStatus = computeStatus(courseID);
            isIntroEligible = isIntroAvailable();
            purchaseCheckState = -1;
            new StringBuilder().append("getSubscriptionStatus: ").append(dataStatus.getId()).append(" ").append(courseID).append(" ").append(dataStatus.getName());
        }
        return dataStatus;
    }

    /**
     * Always recomputes and overwrites the shared cache, even for a course other than the current
     * one, and leaves isIntroEligible as it was. The cache then describes that course until
     * refreshStatus sees an id mismatch.
     */
    public TransferTask forceRefreshStatus(int courseId) {
        purchaseCheckState = -1;
        dataStatus = computeStatus(courseId);
        new StringBuilder().append("getSubscriptionStatusForced: ").append(dataStatus.getId()).append(" ").append(courseId);

        return dataStatus;
    }

    public boolean isSubscribedTo(int courseId) {
        // check whether the subscription is available
        if (courseId == AppUtils.getLanguageId2(mContext.get())) {
            // The current course can use the cache, while any other course forces a recompute that
            // replaces the shared cache.
            return isStatusActive(refreshStatus(courseId), courseId);
        } else {
            return isStatusActive(forceRefreshStatus(courseId), courseId);
        }
    }

    /**
     * For a status of this course or of all courses (id 0): flags 5 is active only with timestamp
     * 0, flags 2 while size is after network time, and any other flags except 0 and 4. For another
     * course's status, or a null one, it returns the stored purchaseCheckState result, filling it
     * first when it is -1 and flags is 0.
     */
    public final boolean isStatusActive(TransferTask status, int courseID) {
        // This local variable hides the static dataStatus, so assignments here leave the cached
        // status untouched.
        boolean dataStatus = false;
        if (status != null) {
            new StringBuilder().append(status.getId()).append(" ").append(status.getKind()).append(" ").append(status.getFlags()).append(" ").append(status.getSize()).append(" ").append(dataStatus);
            if (status.getId() == 0 || status.getId() == courseID) {
                if (status.getFlags() == 5) {
                    dataStatus = status.getTimestamp() == 0;
                } else {
                    if (status.getFlags() == 2) {
                        dataStatus = status.getSize() > AppUtils.getNetworkTime();
                    } else {
                        dataStatus = status.getFlags() != 0 && status.getFlags() != 4;
                    }
                }
                return dataStatus;
            } else {
                if (purchaseCheckState == -1 && status.getFlags() == 0) {
                    // Set to 0 before the scan so the scan runs at most once per reset and later
                    // calls reuse the answer.
                    purchaseCheckState = 0;
                    Set<String> purchases = AppPreferences.getAllUserPurchases(mContext.get());
                    // A separate app matches saved purchase ids against AppUtils.getLanguageNames,
                    // and any other build against AppUtils.getLifetimeProductIds.
                    if (AppUtils.isSeparateApp(mContext.get())) {
                        ArrayList<String> names = AppUtils.getLanguageNames(mContext.get());
                        if (purchases != null && !purchases.isEmpty()) {
                            for (String productId : purchases) {
                                if (names.contains(productId)) {
                                    new StringBuilder().append("purchaseSku: ").append(productId);
                                    purchaseCheckState = 1;
                                    break;
                                }
                            }
                        }
                    } else {
                        ArrayList<String> names = AppUtils.getLifetimeProductIds();
                        if (purchases != null && !purchases.isEmpty()) {
                            for (String productId : purchases) {
                                if (names.contains(productId)) {
                                    new StringBuilder().append("purchaseSku: ").append(productId);
                                    purchaseCheckState = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return purchaseCheckState == 1;
    }

    /**
     * Builds a status from local rows only. Each step runs only when no earlier step has set kind
     * 5 or kind 1. The fresh object starts with kind -1, so with nothing found its kind stays -1.
     */
    public final TransferTask computeStatus(int courseID) {
        TransferTask data = new TransferTask(-1, "", -1, null, 0, 0, 0, 0, 0);

        CatalogNode longPurchase = getLifetimePurchase(courseID);

        // When AppUtils.hasReviewModule() is true, the lifetime node is forced active, so the
        // first branch sets kind 5 whatever the stored rows say.
        if (AppUtils.hasReviewModule()) {
            longPurchase.setActive(true);
        }

        if (longPurchase != null && longPurchase.isActive()) {
            data.setName(longPurchase.getSku());
            data.setKind(5);
            data.setPath(longPurchase.getToken());
            data.setSize(0);
            data.setId(longPurchase.getCourseId());
            data.setFlags(1);
        }

        if (data.getKind() != 5) {
            CatalogNode purchase = getPurchaseForCourse(courseID);
            if (purchase != null && purchase.isActive()) {
                data.setName(purchase.getSku());
                data.setKind(5);
                data.setPath(purchase.getToken());
                data.setSize(0);
                data.setId(purchase.getCourseId());
                data.setFlags(1);
            }
        }

        if (data.getKind() != 5) {
            final ArrayList<BillingProduct> records = getRecordsForCourse(courseID);
            if (!records.isEmpty()) {
                for (BillingProduct record : records) {
                    // Each qualifying record overwrites the fields, and the next one must beat the
                    // size just set. The result is the valid record with the latest renew time,
                    // and its kind becomes the priority.
                    if (isBetterProduct(record, data, courseID)) {
                        data.setId(record.getIndex());
                        data.setName(record.getSku());
                        data.setKind(1);
                        data.setPath(record.getValidToken());
                        data.setState(record.getCount());
                        data.setSize(record.getPriceMicros());
                        data.setFlags(record.getStatus());
                        data.setTimestamp(record.getExpiry());
                        data.setPriority(record.getKind());
                    }
                }
            }
        }

        // Session rows are consulted only when neither a purchase nor a product record applied.
        // The session type becomes the kind, and the priority is 4 for type 2 and 5 otherwise.
        if (data.getKind() != 5 && data.getKind() != 1) {
            final ArrayList<StudySession> summaries = getActiveSubscriptions();

            if (summaries != null && !summaries.isEmpty()) {
                for (StudySession summary : summaries) {
                    if (summary != null) {
                        if (isSummaryValid(summary, data, courseID)) {
                            data.setId(summary.getCourseId());
                            data.setName(String.valueOf(summary.getType()));
                            data.setKind(summary.getType());
                            data.setPath(null);
                            data.setState(summary.getPeriod());
                            data.setSize(summary.getRenew());
                            data.setFlags(summary.getState());
                            data.setPriority(summary.getType() == 2 ? 4 : 5);
                        }
                    }
                }
            }
        }
        // Records the chosen fields as Crashlytics custom keys on every computation, so crash
        // reports carry the latest status.
        FirebaseCrashlytics.getInstance().setCustomKey("subs_type", data.getKind());
        FirebaseCrashlytics.getInstance().setCustomKey("subs_status", data.getFlags());
        FirebaseCrashlytics.getInstance().setCustomKey("subs_course", data.getId());

        FirebaseCrashlytics.getInstance().setCustomKey("subs_renew", data.getSize());
        FirebaseCrashlytics.getInstance().setCustomKey("subs_sku", data.getName());

        FirebaseCrashlytics.getInstance().setCustomKey("subs_from", data.getPriority());
        FirebaseCrashlytics.getInstance().setCustomKey("subs_period", data.getState());
        return data;
    }

    public ArrayList<int[]> getAccessTypes(int courseId) {
        return buildAccessTypes(courseId);
    }

    /**
     * Reads the cached eligibility, which stays false until refreshStatus recomputes or
     * processPurchaseList runs, and also requires the current course to be inactive.
     */
    public boolean canStartIntro() {
        int index = AppUtils.getLanguageId2(mContext.get());
        return isIntroEligible && !isSubscribedTo(index);
    }

    /**
     * Same source choice as isSubscribedTo, but a status of kind 2 is never accepted here.
     */
    public boolean canAccessCourse(int courseIndex) {
        TransferTask data;
        int currentIndex = AppUtils.getLanguageId2(mContext.get());
        if (courseIndex == currentIndex) {
            data = refreshStatus(courseIndex);
        } else {
            data = forceRefreshStatus(courseIndex);
        }
        return isStatusActive(data, courseIndex) && data.getKind() != 2;
    }

    /**
     * With an id, sets uploaded on rows of any type with that id under course 0 or lengthID. With
     * a null id, it sets it on every type 5 and type 1 row of every course. The two callable
     * senders pass the ids "2" and "3".
     */
    public void markUploaded(int lengthID, String isAllTry, int tryType) {
        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
        if (localOfflineDatabase != null) {
            ContentValues cv = new ContentValues();
            cv.put("uploaded", tryType);
            if (isAllTry != null) {
                localOfflineDatabase.updateRows(tableName, cv, "(LanguageID =? or LanguageID=?) and id=?", new String[]{String.valueOf(0), String.valueOf(lengthID), isAllTry});
            } else {
                localOfflineDatabase.updateRows(tableName, cv, "type=? or type=?", new String[]{String.valueOf(5), String.valueOf(1)});
            }
        }
    }

    /**
     * Turns one server access document into a CoursePurchase and stores it only while it still
     * grants access. Missing fields default to buy_from 1, empty product id, status 0, period 1,
     * no auto-renew and zero dates. For kind 0 every field except the status is ignored. Any
     * exception, such as a non-numeric field, is caught and the document skipped.
     */
    public final void saveServerPurchase(int courseID, int kind, DocumentSnapshot purchase) {
        try {
            long currentTime = AppUtils.getNetworkTime();
            if (purchase != null) {
                int buyFrom = purchase.get("buy_from") != null ? Integer.parseInt(String.valueOf(purchase.get("buy_from"))) : 1;
                String productID = purchase.get("product_id") != null ? String.valueOf(purchase.get("product_id")) : "";
                String session = resolveName(mContext.get(), buyFrom, productID);
                int status = purchase.get("purchase_status") != null ? Integer.parseInt(String.valueOf(purchase.get("purchase_status"))) : 0;
                CoursePurchase iPage = null;
                if (kind == 0) {
                    iPage = new CoursePurchase(courseID, session, kind, status, 0, false, 0, 0, 0);
                } else {
                    iPage = new CoursePurchase(courseID, session, kind, status,
                            purchase.get("period") != null ? Integer.parseInt(String.valueOf(purchase.get("period"))) : 1,
                            purchase.get("auto_renewing") != null ? (boolean) purchase.get("auto_renewing") : false,
                            purchase.get("start_date") != null ? Long.parseLong(String.valueOf(purchase.get("start_date"))) : 0,
                            purchase.get("end_date") != null ? Long.parseLong(String.valueOf(purchase.get("end_date"))) : 0,
                            purchase.get("auto_resume") != null ? Long.parseLong(String.valueOf(purchase.get("auto_resume"))) : 0);
                }
                // A kind 1 purchase with status 2 clears the stored last-paid flag and logs an
                // unsubscribe, but only when the sku is a default name and the context is a
                // BaseSignInActivity. Otherwise the flag stays 1 and the check repeats on the next
                // document.
                if (kind == 1 && status == 2 && AppPreferences.getLastPaidSku(mContext.get()) == 1) {
                    String lastSkus = null;
                    if (AppUtils.getDefaultNames().contains(session)) {
                        lastSkus = session;
                    }
                    if (lastSkus != null) {
                        if (mContext.get() instanceof BaseSignInActivity) {
                            AppPreferences.setLastPaidSku(mContext.get(), 0);
                            ((BaseSignInActivity) mContext.get()).logPaidUnsubscribe(lastSkus);
                        }
                    }
                }
                boolean isSubscriptionAvailable = false;
                // Kinds 0 and 4 are always kept, kind 2 until one day past its end date, and any
                // other kind only before its end date. Example: kind 3 ending one second ago is
                // not saved.
                if (iPage.getAccessType() == 0 || iPage.getAccessType() == 4 || (iPage.getAccessType() == 2 && iPage.getEndDate() > (currentTime) - 86400000) || (iPage.getAccessType() != 2 && currentTime < iPage.getEndDate())) {
                    isSubscriptionAvailable = true;
                }
                new StringBuilder().append("\n").append("courseID: ").append(courseID).append("\n").append("sku : ").append(session).append("\n").append("access_type").append(": ").append(iPage.getAccessType()).append("\n").append("purchase_status").append(": ").append(iPage.getPurchaseStatus()).append("\n").append("period").append(": ").append(iPage.getPeriod()).append("\n").append("auto_renewing").append(": ").append(iPage.isAutoRenewing()).append(" \n").append("start_date").append(": ").append(iPage.getStartDate()).append("\n").append("end_date").append(": ").append(iPage.getEndDate()).append("\n").append("auto_resume").append(": ").append(iPage.getAutoResume()).append("\n").append("currentTime: ").append(currentTime).append("\n").append(" subscription is available: ").append(isSubscriptionAvailable);
                if (isSubscriptionAvailable) {
                    saveCoursePurchase(iPage);
                }
            }
        } catch (Exception err) {
            new StringBuilder().append("Exception: ").append(err);
        }
    }

    /**
     * Converts the access type into a row type with mapStatusToCode, then updates the row matching
     * course, sku, type and period, inserting one when nothing changed. Matching on period keeps
     * the same sku with a different period in a separate row.
     */
    public final void saveCoursePurchase(CoursePurchase courseAccess) {
        final int subType = mapStatusToCode(courseAccess.getAccessType(), courseAccess.getCourseId());
        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
        if (localOfflineDatabase != null) {
            ContentValues cv = new ContentValues();
            cv.put("period", courseAccess.getPeriod());
            // Row types 5 and 6 store renew 0, and all others store the end date.
            cv.put("renew", (subType != 5) && (subType != 6) ? courseAccess.getEndDate() : 0);
            cv.put("autoResume", courseAccess.getAutoResume());
            cv.put("state", courseAccess.getPurchaseStatus());
            // Rows written from server data are marked uploaded, which keeps
            // listSubscriptionsForRenewal from sending them back.
            cv.put("uploaded", 1);

            int result = localOfflineDatabase.updateRows(tableName, cv, "LanguageID=? and id=? and type =? and period = ?", new String[]{String.valueOf(courseAccess.getCourseId()), courseAccess.getSku(), String.valueOf(subType), String.valueOf(courseAccess.getPeriod())});
            new StringBuilder().append("result: ").append(result).append(" courseID: ").append(courseAccess.getCourseId()).append(" subType: ").append(subType).append(" ").append(courseAccess.getSku()).append(" ").append(courseAccess.getEndDate()).append(" ").append(courseAccess.isAutoRenewing()).append(" ").append(courseAccess.getPurchaseStatus()).append(" ").append(courseAccess.getAutoResume());
            if (result == 0) {
                cv.put("LanguageID", courseAccess.getCourseId());
                cv.put("id", courseAccess.getSku());
                cv.put("type", subType);
                cv.put("period", courseAccess.getPeriod());
                // A new row copies details from any existing row with the same sku and starts with
                // an empty token.
                cv.put("skuDetails", getSkuDetailsJson(courseAccess.getSku()));
                cv.put("purchaseToken", "");
                localOfflineDatabase.insertRow(tableName, null, cv);
            }
        }
    }

    /**
     * Writes store product records as type 1 rows. An update sets only period, skuDetails and,
     * when present, the token. Renew, autoResume, state and uploaded are written only when a new
     * row is inserted.
     */
    public void saveRecords(ArrayList<BillingProduct> tempArray) {
        SubscriptionDatabase localOfflineDatabase = (SubscriptionDatabase.getInstance(mContext.get()));
        if (localOfflineDatabase != null && tempArray != null && !tempArray.isEmpty()) {
            for (BillingProduct record : tempArray) {
                ContentValues cv = new ContentValues();

                cv.put("period", AppUtils.getSubscriptionMonths(record.getSku()));
                // A null details object is stored as the text null.
                cv.put("skuDetails", String.valueOf(record.getDetails()));

                if (record.getValidToken() != null && !record.getValidToken().isEmpty()) {
                    cv.put("purchaseToken", record.getValidToken());
                }

                int result;
                // Premium skus are matched by course and id. Any other sku is matched by id alone,
                // so the update touches rows with that id in every course and of any type.
                if (AppUtils.isPremiumProduct(record.getSku())) {
                    cv.put("LanguageID", record.getIndex());
                    result = localOfflineDatabase.updateRows(
                            tableName,
                            cv, "LanguageID =? and id=?",
                            new String[]{
                                    String.valueOf(record.getIndex()), record.getSku()
                            });
                } else {
                    result = localOfflineDatabase.updateRows(
                            tableName,
                            cv,
                            "id=?",
                            new String[]{record.getSku()});
                }

                new StringBuilder().append(record.getSku()).append(" ").append(result);

                if (result == 0) {
                    cv.put("LanguageID", record.getIndex());
                    cv.put("id", record.getSku());
                    cv.put("type", 1);
                    cv.put("purchaseToken", record.getValidToken());
                    cv.put("renew", record.getPriceMicros());
                    cv.put("autoResume", record.getExpiry());
                    cv.put("state", record.getStatus());
                    // uploaded is derived from isActive() only when inserting, and later updates
                    // keep it.
                    cv.put("uploaded", record.isActive() ? 1 : 0);
                    localOfflineDatabase.insertRow(tableName, null, cv);
                }
            }
        }
    }

    /**
     * Stores a node tree like the one getLifetimePurchase builds. The root is written by course
     * and sku, with a type 5 row inserted when no row changed. The child and alternate nodes are
     * then written the same way.
     */
    public void saveSkuDetails(CatalogNode tempSummary) {
        SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
        if (localOfflineDatabase != null && tempSummary != null && tempSummary.getDetails() != null) {
            ContentValues cv = new ContentValues();
            cv.put("skuDetails", String.valueOf(tempSummary.getDetails()));
            if (tempSummary.getPurchaseToken() != null) {
                cv.put("purchaseToken", tempSummary.getPurchaseToken());
            }
            int result = localOfflineDatabase.updateRows(
                    tableName,
                    cv,
                    "LanguageID=? and id=?",
                    new String[]{
                            String.valueOf(tempSummary.getCourseId()), tempSummary.getDetails().getSku()
                    });
            new StringBuilder().append(result).append(" ");

            if (result == 0) {
                cv.put("LanguageID", tempSummary.getCourseId());
                cv.put("id", tempSummary.getDetails().getSku());
                cv.put("type", 5);
                cv.put("period", 0);
                cv.put("purchaseToken", tempSummary.getPurchaseToken());
                cv.put("state", tempSummary.isActive() ? 1 : 0);
                cv.put("uploaded", tempSummary.isUploaded() ? 1 : 0);
                cv.put("renew", 0);
                cv.put("autoResume", 0);
                localOfflineDatabase.insertRow(tableName, null, cv);
            }

            CatalogNode childSummary = tempSummary.getChild();
            if (childSummary != null) {
                // The child and alternate reuse the root's ContentValues. An insert for them keeps
                // whatever columns are still set, including the root's LanguageID and type 5 when
                // the root row was itself inserted.
                cv.put("skuDetails", String.valueOf(childSummary.getDetails()));
                if (childSummary.getToken() != null) {
                    cv.put("purchaseToken", childSummary.getToken());
                }
                if (localOfflineDatabase.updateRows(
                        tableName,
                        cv,
                        "LanguageID=? and id=?",
                        new String[]{
                                String.valueOf(childSummary.getCourseId()), childSummary.getDetails().getSku()
                        }) == 0) {
                    cv.put("id", childSummary.getDetails().getSku());
                    cv.put("state", childSummary.isActive() ? 1 : 0);
                    localOfflineDatabase.insertRow(tableName, null, cv);
                }
            }

            CatalogNode alternateSummary = tempSummary.getAlternate();

            if (alternateSummary != null) {
                cv.put("skuDetails", String.valueOf(alternateSummary.getDetails()));
                if (alternateSummary.getToken() != null) {
                    cv.put("purchaseToken", alternateSummary.getToken());
                }
                if (localOfflineDatabase.updateRows(
                        tableName,
                        cv,
                        "LanguageID=? and id=?",
                        new String[]{
                                String.valueOf(alternateSummary.getCourseId()), alternateSummary.getDetails().getSku()
                        }) == 0) {
                    cv.put("id", alternateSummary.getDetails().getSku());
                    cv.put("state", alternateSummary.isActive() ? 1 : 0);
                    localOfflineDatabase.insertRow(tableName, null, cv);
                }
            }
        }
    }

    /*upload*/
    public final void sendSubscriptionToServer(final String mode, final int language, final boolean isSubscription, final long lastExpiryTime, final long expiryTime) {
        // Calls the notificationClientFlower callable with action and course. The renewal flag and
        // both dates are added only when both dates are positive. The error listener hears every
        // outcome: the generic resource message on failure or empty data, a mapped message for a
        // server error code, and null on success.
        final Map<String, Object> map = new HashMap<>();
        map.put("action", mode);
        map.put("course_id", language);
        if (lastExpiryTime > 0 && expiryTime > 0) {
            map.put("renewable", isSubscription);
            map.put("start_date", lastExpiryTime);
            map.put("end_date", expiryTime);
        }
        new StringBuilder().append(language).append(" ").append(mode).append(" ").append(lastExpiryTime).append(" ").append(expiryTime);

        FirebaseFunctions.getInstance()
                .getHttpsCallable("notificationClientFlower")
                .call(map)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            new StringBuilder().append("getException: ").append(task.getException());
                            if (callbacks != null && callbacks.errorListener != null) {
                                callbacks.errorListener.onError(mContext.get().getResources().getString(R.string.sub_err_msg_0));
                            }
                        } else {
                            if (task.getResult() != null && task.getResult().getData() != null) {
                                // Any returned data first marks the rows with id "2" for this
                                // course as uploaded, even when the data carries an error.
                                markUploaded(language, String.valueOf(2), 1);
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                if (result.containsKey("error")) {
                                    HashMap<String, Object> errObj = (HashMap<String, Object>) result.get("error");
                                    // When the error has no code, or the text null, no callback
                                    // fires at all.
                                    if (errObj != null && errObj.containsKey("code") && !String.valueOf(errObj.get("code")).equalsIgnoreCase("null")) {
                                        int index = Integer.parseInt(String.valueOf(errObj.get("code")));
                                        String serverError = AppUtils.getSubErrorMessage(mContext.get(), index);
                                        if (callbacks != null && callbacks.errorListener != null) {
                                            callbacks.errorListener.onError(serverError);
                                        }
                                    }
                                } else {
                                    if (callbacks != null && callbacks.errorListener != null) {
                                        callbacks.errorListener.onError(null);
                                    }
                                }
                                new StringBuilder().append("upload: ").append(result.toString());
                            } else {
                                if (callbacks != null && callbacks.errorListener != null) {
                                    callbacks.errorListener.onError(mContext.get().getResources().getString(R.string.sub_err_msg_0));
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Calls the notificationClientPromocode callable with course, period and both dates. It
     * differs from sendSubscriptionToServer in passing null to the error listener on every
     * failure, marking rows with id "3", and always sending the dates.
     */
    public void sendPromoCode(final int index, final int type, final long lastExpiryTime, final long expiryTime) {
        final Map<String, Object> map = new HashMap<>();
        map.put("course_id", index);
        map.put("period", type);
        map.put("start_date", lastExpiryTime);
        map.put("end_date", expiryTime);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("notificationClientPromocode")
                .call(map)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            new StringBuilder().append("getException: ").append(task.getException());
                            if (callbacks != null && callbacks.errorListener != null) {
                                callbacks.errorListener.onError(null);
                            }
                        } else {
                            if (task.getResult() != null && task.getResult().getData() != null) {
                                markUploaded(index, String.valueOf(3), 1);
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                if (result.containsKey("error")) {
                                    HashMap<String, Object> errObj = (HashMap<String, Object>) result.get("error");
                                    if (errObj != null && errObj.containsKey("code")) {
                                        int intCode = (int) errObj.get("code");
                                        String serverError = AppUtils.getSubErrorMessage(mContext.get(), intCode);
                                        if (callbacks != null && callbacks.errorListener != null) {
                                            callbacks.errorListener.onError(serverError);
                                        }
                                    }
                                } else {
                                    if (callbacks != null && callbacks.errorListener != null) {
                                        callbacks.errorListener.onError(null);
                                    }
                                }
                                new StringBuilder().append("upload: ").append(result.toString());
                            } else {
                                if (callbacks != null && callbacks.errorListener != null) {
                                    callbacks.errorListener.onError(null);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sends a Purchase, or else a history record, to the purchaseNotificationClientAndroid_V3
     * callable. Skus that AppUtils.isGamePackage accepts are skipped. When a stored record for the
     * sku is already active, no request is sent and only the snapshot listener is ensured.
     */
    public final void uploadPurchaseToServer(Purchase purchase, PurchaseHistoryRecord iPurchaseHistory) {
        // With no Purchase, both the history record and the context are required. With a Purchase,
        // the context is only checked before building the request.
        if (purchase == null && (iPurchaseHistory == null || mContext.get() == null)) {
            return;
        }

        String productName = purchase != null ? purchase.getSku() : iPurchaseHistory.getSku();
        String encodedToken = purchase != null ? purchase.getPurchaseToken() : iPurchaseHistory.getPurchaseToken();

        if (AppUtils.isGamePackage(productName)) {
            return;
        }

        new StringBuilder().append("start to upload 3 !!! ").append(productName);

        BillingProduct tempRecord = getRecordById(productName);

        if (tempRecord != null && tempRecord.isActive()) {
            listenForSubscription();
        } else if (mContext.get() != null && mContext.get().getPackageName() != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("packageName", mContext.get().getPackageName());
            params.put("subscriptionId", productName);
            params.put("purchaseToken", encodedToken);

            int courseID = -1;
            if (purchase != null && purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedProfileId() != null) {
                courseID = AppUtils.parseCourseId(purchase.getAccountIdentifiers().getObfuscatedProfileId());
            }

            if (courseID != -1) {
                params.put("courseId", courseID);
                new StringBuilder().append("getObfuscatedProfileId: ").append(courseID).append(" start to upload 4 !!! ");
            } else {
                // Without a derived id, premium and product skus are sent under the current course
                // and anything else under 0.
                if (AppUtils.isOnePremiumProduct(productName) || AppUtils.isPremiumProduct(productName) || AppUtils.getProductSkus().contains(productName)) {
                    courseID = AppUtils.getLanguageId2(mContext.get());
                } else {
                    courseID = 0;
                }
                params.put("courseId", courseID);
                new StringBuilder().append("courseID: ").append(courseID).append(" start to upload 4 !!! ");
            }

            FirebaseFunctions.getInstance()
                    .getHttpsCallable("purchaseNotificationClientAndroid_V3")
                    .call(params)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            new StringBuilder().append("onFailure: ").append(e.getMessage());
                            // On failure both this listener and the completion listener run, so
                            // listenForSubscription is called twice. The isSubscriptionListened
                            // flag still keeps it to one Firestore listener.
                            listenForSubscription();
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            listenForSubscription();
                            if (!task.isSuccessful()) {
                                new StringBuilder().append("getException: ").append(task.getException());
                            } else {
                                if (task.getResult() != null && task.getResult().getData() != null) {
                                    new StringBuilder().append("upload: ").append(task.getResult().getData().toString());
                                    // On success the rows with this sku are marked uploaded for
                                    // the current course, not for the course id that was sent.
                                    markUploaded(AppUtils.getLanguageId2(mContext.get()), productName, 1);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * When AppUtils.getSdkVersionValue is nonzero, the upload waits for a Firebase user, signing
     * in anonymously when there is none. A failed sign-in drops the upload.
     */
    public final void uploadPurchaseWithAuth(final Purchase purchase, final PurchaseHistoryRecord iPurchaseHistory) {
        if (AppUtils.getSdkVersionValue(mContext.get()) != 0) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser mCurrentUser = mAuth.getCurrentUser();
            if (mCurrentUser == null) {
                Task<AuthResult> task = mAuth.signInAnonymously();
                task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            uploadPurchaseToServer(purchase, iPurchaseHistory);
                        } else {
                            task.getException();
                        }
                    }
                });
            } else {
                uploadPurchaseToServer(purchase, iPurchaseHistory);
            }
        } else {
            listenForSubscription();
        }
    }

    /**
     * Reads the access collection once and passes it to processPurchaseList. When no shared
     * instance exists, it creates one with its listener instead and returns without reading.
     * Without a user, or with SDK value 0, it only fires the refresh listener.
     */
    public void refreshSubscriptionStatus() {
        if (firestoreInstance == null) {
            firestoreInstance = new SubscriptionManager(mContext.get());
            firestoreInstance.listenForSubscription();
            return;
        }
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser mCurrentUser = mAuth.getCurrentUser();
        if (mCurrentUser == null || AppUtils.getSdkVersionValue(mContext.get()) == 0) {
            if (callbacks != null && callbacks.refreshListener != null) {
                callbacks.refreshListener.onRefresh();
            }
        } else {
            FirebaseFirestore mDatabase = FirebaseFirestore.getInstance();
            mDatabase.collection("app").document("subscription_v1")
                    .collection("status").document(AppUtils.getUserDocId(mCurrentUser))
                    .collection("access")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.getResult() != null) {
                                processPurchaseList(task.getResult().getDocuments());
                            }
                        }
                    });
        }
    }

    /**
     * Resends each active session row that is not marked uploaded. Type 2 rows go through
     * sendSubscriptionToServer with action subscribe and a start one month before renew, and count
     * as renewable only for state 1. Other types go to sendPromoCode with period 1.
     */
    public void listSubscriptionsForRenewal() {
        ArrayList<StudySession> subsInfo = getActiveSubscriptions();
        if (subsInfo != null && !subsInfo.isEmpty()) {
            for (StudySession summary : subsInfo) {
                if (summary.getState() != 0 && !summary.isUploaded()) {
                    boolean isRenew = summary.getState() == 1;
                    if (summary.getType() == 2) {
                        sendSubscriptionToServer("subscribe", summary.getCourseId(), isRenew, addMonths(summary.getRenew(), -1), summary.getRenew());
                    } else {
                        long lastExpiry = summary.getRenew();
                        long nextExpiry = getOneMonthBefore(lastExpiry);
                        sendPromoCode(summary.getCourseId(), 1, nextExpiry, lastExpiry);
                    }
                }
            }
        }
    }

    /**
     * Only a separate app can report false, and it does so when an active type 6 row exists for
     * course 0 or the current course. In every other case, exceptions included, it returns true.
     */
    public final boolean isIntroAvailable() {
        try {
            if (AppUtils.isSeparateApp(mContext.get())) {
                SubscriptionDatabase localOfflineDatabase = SubscriptionDatabase.getInstance(mContext.get());
                Cursor c = localOfflineDatabase.query("Select state from " + tableName + " where (LanguageID = 0 or LanguageID = " + AppUtils.getLanguageId2(mContext.get()) + ") and type = 6 and state = 1");
                if (c != null) {
                    boolean result = true;
                    if (c.getCount() > 0) {
                        result = false;
                    }
                    c.close();
                    return result;
                }
            }
            return true;
        } catch (Exception err) {
            return true;
        }
    }

    /*listeners*/

    private void saveServerPurchases(List<DocumentSnapshot> purchases) {
        // Saves each document that has a course_id key and passes isUnlocked for its access type,
        // its course and the current course. A missing course or access value reads as 0.
        for (DocumentSnapshot purchase : purchases) {
            if (purchase != null) {
                if (purchase.contains("course_id")) {
                    new StringBuilder().append(purchase);
                    int courseID = purchase.get("course_id") != null ? Integer.parseInt(String.valueOf(purchase.get("course_id"))) : 0;
                    int kind = purchase.get("access_type") != null ? Integer.parseInt(String.valueOf(purchase.get("access_type"))) : 0;
                    if (isUnlocked(mContext.get(), kind, courseID, AppUtils.getLanguageId2(mContext.get()))) {
                        saveServerPurchase(courseID, kind, purchase);
                    }
                }
            }
        }
    }

    /**
     * For a non-empty list, it remembers the cached status, saves the documents, force-recomputes
     * and compares. A change in subscribed state or kind posts CourseEvent 1. A change in flags or
     * timestamp for the current course or all courses calls notifySubscriptionChanged. The refresh
     * listener fires even for an empty or null list.
     */
    public final void processPurchaseList(List<DocumentSnapshot> purchaseList) {
        if (purchaseList != null && !purchaseList.isEmpty()) {
            int languageID = AppUtils.getLanguageId2(mContext.get());
            if (dataStatus == null) {
                dataStatus = refreshStatus(languageID);
            }
            // The baseline values below come from the cache built before this pruning, so rows
            // removed here still count toward the old state.
            resetExpiredRecords();
            final int initStatus = dataStatus.getFlags();
            // A NaN timestamp gives a baseline of 0 for the comparison below.
            long initTime = !Double.isNaN(dataStatus.getTimestamp()) ? dataStatus.getTimestamp() : 0;

            final boolean initSubscription = isSubscribedTo(languageID);
            int initKind = dataStatus.getKind();
            saveServerPurchases(purchaseList);
            dataStatus = forceRefreshStatus(languageID);
            // Called after the forced recompute, so this compares against the new cached status.
            if (initSubscription != isSubscribedTo(languageID) || initKind != dataStatus.getKind()) {
                new StringBuilder().append(initSubscription).append(" ").append(isSubscribedTo(languageID));
                EventBus.getDefault().post(new CourseEvent(1));
            }
            new StringBuilder().append("status: ").append(initStatus).append(" ").append(dataStatus.getFlags()).append(" courseID ").append(dataStatus.getId());

            if ((initStatus != dataStatus.getFlags() || initTime != dataStatus.getTimestamp()) && (dataStatus.getId() == 0 || dataStatus.getId() == AppUtils.getLanguageId2(mContext.get()))) {
                notifySubscriptionChanged();
            }

            // Only a kind 1 status with a future end schedules the expiry alarm, set at that end
            // time.
            if (dataStatus.getKind() == 1 && dataStatus.getSize() > AppUtils.getNetworkTime()) {
                new NotificationScheduler().scheduleExpiredAlarm(mContext.get(), dataStatus.getSize());
            }
            EventBus.getDefault().post(new ActionEvent(ActionEvent.UPDATE));
            isIntroEligible = isIntroAvailable();
        }
        if (callbacks != null && callbacks.refreshListener != null) {
            callbacks.refreshListener.onRefresh();
        }
    }

    /*callbacks*/
    public interface ErrorListener {
        /**
         * Receives null on success and for every sendPromoCode failure, and a display message
         * otherwise.
         */
        void onError(String error);
    }

    public void setErrorListener(ErrorListener listener) {
        // One listener per instance, and a later call replaces the earlier one.
        getOrCreateCallbacks().errorListener = listener;
    }

    public interface RefreshListener {
        /**
         * Fired after every processPurchaseList call, on snapshot listener errors, and when
         * refreshSubscriptionStatus cannot query.
         */
        void onRefresh();
    }

    /**
     * Either field may be null, and every caller checks before invoking.
     */
    public static class SubscriptionCallbacks {
        public RefreshListener refreshListener;
        public ErrorListener errorListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        getOrCreateCallbacks().refreshListener = refreshListener;
    }

    /* The same records and checks under the names their callers use. */

    public CatalogNode getLifetimeProduct() {
        return getLifetimePurchase();
    }

    /**
     * The single-course lifetime product offered on first launch.
     */
    public CatalogNode getIntroLifetimeProduct() {
        // Returns the current course's type 5 purchase row, the same as getCurrentCoursePurchase.
        return getPremiumPurchase();
    }

    public CatalogNode getCurrentCoursePurchase() {
        return getPurchaseForCourse(AppUtils.getLanguageId2(mContext.get()));
    }

    public ArrayList<BillingProduct> getProducts(ArrayList<String> ids) {
        return getRecordsByIds(ids);
    }

    public BillingProduct getProduct(int courseId) {
        // Never null: a missing active record yields the course -1 placeholder.
        return getActiveRecord(courseId);
    }

    /**
     * True once the store's products have been saved for all courses.
     */
    public boolean isLoaded() {
        // With course 0 the filter in getRecordsForCourse reduces to LanguageID 0, so this checks
        // only for type 1 rows stored for all courses.
        ArrayList<BillingProduct> records = getRecordsForCourse(0);
        return records != null && !records.isEmpty();
    }

    public TransferTask getStatus() {
        return refreshStatus(AppUtils.getLanguageId2(mContext.get()));
    }

    public boolean isPurchased(int courseId) {
        // For a course other than the current one, this alias also replaces the shared cached
        // status, as do the two below.
        return isSubscribedTo(courseId);
    }

    public boolean isCoursePurchased(int courseId) {
        return isSubscribedTo(courseId);
    }

    public boolean isLanguageUnlocked(int courseId) {
        return isSubscribedTo(courseId);
    }

    public ArrayList<int[]> getSubscriptionStates(int courseId) {
        return getAccessTypes(courseId);
    }

    /**
     * After a sign-in, purchases are marked for upload to the new account.
     */
    public void setSubscriptionState(int courseId, String id, int uploaded) {
        // A null id marks every type 1 and type 5 row of every course.
        markUploaded(courseId, id, uploaded);
    }

    public void syncPendingSubscriptions() {
        listSubscriptionsForRenewal();
    }

    public void switchCourse(int courseId) {
        // Caches the status for courseId and leaves isIntroEligible unchanged. refreshStatus
        // recomputes once it is asked about a different specific course.
        forceRefreshStatus(courseId);
    }
}

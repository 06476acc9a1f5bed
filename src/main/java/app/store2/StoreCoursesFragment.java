/*
 * Builds the courses tab of the store: a list of subscription offers, language-course cards and
 * flower-paid subscriptions, shown in a RecyclerView through StoreAdapter. onViewCreated loads
 * SubscriptionManager data and either shows a loading dialog or fills the list at once. It then
 * registers a refresh listener whose callback runs queryPurchases; that chains into initBilling,
 * and the loaded products end in refreshList, which rebuilds the rows with buildStoreItems.
 * Adapter callbacks start Play Billing purchases or flower subscribe/unsubscribe requests, mark
 * rows optimistically and then wait for the next refresh. The fields items, coursesAdapter,
 * reloadPending and pendingRequest are shared across these callbacks, and onDestroyView detaches
 * every listener and clears the references.
 */
package app.store2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import app.dashboard3.BaseSignInActivity;
import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;
import app.dialog.LoadingDialog;
import app.dialog.SimpleDialog;
import app.dialog.StorePromoDialog;
import app.model.BillingProduct;
import app.model.StudySession;
import app.model4.CatalogNode;
import app.notifications.OfferController;
import app.progress.BeeEarnings;
import app.progress.SubscriptionManager;
import app.store.StoreAdapter;
import app.util.AppUtils;
import app.util.BillingManager;

import nps.model.Lesson;
import nps.model.Question;
import nps.model.Word;

import app.events.ActionEvent;

import java.util.ArrayList;

/**
 * Most methods check getContext() first, so a callback that arrives after the fragment is detached
 * does nothing. Fields are public and are set lazily or in onViewCreated.
 */
public class StoreCoursesFragment extends Fragment
{
//object
    public BillingManager billingManager = null;
    /**
     * Shown only while a flower subscription request is in flight. refreshList, the refresh
     * listener and the error branch of performSubscriptionAction dismiss it.
     */
    public LoadingDialog pendingRequest;
    /**
     * Created lazily by showLoading and then reused for later calls; hideLoading only dismisses
     * it.
     */
    public DelayedProgressDialog loadingIndicator;
    /**
     * Post-purchase dialog. Its dismiss listener brings the loading indicator back while
     * reloadPending is still true.
     */
    public StorePromoDialog purchaseHelper;
    /**
     * Assigned in onViewCreated. buildStoreItems, collectSkuIds and buildDiscountBadge use it
     * without a null check, so they must run between onViewCreated and onDestroyView.
     */
    public SubscriptionManager storeManager;

//primitive
    public int languageId;
    /**
     * Set to true by subscribeStoreUpdates and cleared by refreshList, so it is true between a
     * purchase or subscribe action and the next list rebuild.
     */
    public boolean reloadPending;
    /**
     * Stays 0 when the fragment has no arguments. It defaults to 2 when arguments exist but lack
     * the key. The value 2 makes refreshList scroll to the offer row.
     */
    public int openFrom;

    /**
     * Rows currently bound to coursesAdapter. performSubscriptionAction and updateSkuState edit
     * the elements in place, and onDestroyView sets the field to null.
     */
    public ArrayList<Question> items;

//Adapter
    public StoreAdapter coursesAdapter;

    public View rootView;

    /**
     * Registers the available-products listener before starting the subscription query, so the
     * loaded result reaches this fragment. The listener hides the loading indicator and rebuilds
     * the list. Errors reported through onError leave the screen as it is.
     */
    public final void initBilling()
    {
        if (getContext() != null)
        {
            billingManager = BillingManager.getInstance(getContext());
            billingManager.setAvailableListener(new BillingManager.AvailableListener()
            {
                @Override
                public void onItemsLoaded(ArrayList<BillingProduct> products)
                {
                    hideLoading();
                    refreshList();
                }

                @Override
                public void onError(String error)
                {

                }
            });
            billingManager.querySubscriptions(AppUtils.getDefaultNames());
        }
    }

    /**
     * First step of the refresh chain: it queries the in-app products for the language names. Each
     * product update then triggers initBilling, so the subscription query always follows the
     * in-app query.
     */
    public final void queryPurchases()
    {
        if (getContext() != null)
        {
            billingManager = BillingManager.getInstance(getContext());
            billingManager.setPurchaseUpdateListener(new BillingManager.PurchaseUpdateListener()
            {
                @Override
                public void onProductUpdated(CatalogNode node)
                {
                    initBilling();
                }

                @Override
                public void onError(String error)
                {

                }
            });

            billingManager.queryInAppProducts(AppUtils.getLanguageNames(getContext()));
        }
    }

    /**
     * Does nothing when showLoading never created the indicator.
     */
    public final void hideLoading()
    {
        if (loadingIndicator != null)
        {
            loadingIndicator.dismiss();
        }
    }

    /**
     * Without a context, nothing is created or shown.
     */
    public final void showLoading()
    {
        if (getContext() != null)
        {
            if (loadingIndicator == null)
            {
                loadingIndicator = new DelayedProgressDialog();
            }

            loadingIndicator.show2(getContext());
        }
    }

    /**
     * Returns at most one id: the SKU of the first subscription record that has a nonzero status
     * and a getPriceMicros() value above AppUtils.getNetworkTime(). The returned list is empty
     * when no record qualifies. Callers append further ids to the returned list.
     */
    public final ArrayList<String> collectSkuIds()
    {
        ArrayList<String> skuIds = AppUtils.getSubscriptionProductIds();

        ArrayList<BillingProduct> products = storeManager.getRecordsByIds(skuIds);
        // The id list is cleared only after getRecordsByIds has read it. The same list object is
        // then reused to hold the result.
        skuIds.clear();

        if (products != null && !products.isEmpty())
        {
            // keeps only the first product that is still active
            for (BillingProduct product : products)
            {
                if (product.getStatus() != 0 && product.getPriceMicros() > AppUtils.getNetworkTime())
                {
                    skuIds.add(product.getSku());
                    // Stops at the first active record, so later matches are ignored.
                    break;
                }
            }
        }

        return skuIds;
    }

    /**
     * True when any session for the given language code has a count of 3. An empty list gives
     * false. buildRecentItems uses it to hide count-2 cards for languages that already have such a
     * session.
     */
    public final boolean hasLifetimeAccess(ArrayList<StudySession> sessions, int languageIndex)
    {
        for (StudySession session : sessions)
        {
            if (session.getCode() == languageIndex && session.getCount() == 3)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces the Word shown as the discount badge. The hot variant carries only the active
     * record for languageId and has its learned flag forced to true. The bestseller variant
     * carries 3 or 4 subscription records with a computed discount, and its learned flag is true
     * only when one of those records is active.
     */
    public final Word buildDiscountBadge()
    {
        boolean promoPurchased = false;
        // Fallback shown when fewer than three subscription records are found.
        int discountPercent = 60;

        Word discount = null;
        String title = "";
        String subtitle = "";

        BillingProduct productHot = storeManager.getActiveRecord(languageId);

        // The hot branch needs the active record's index to match AppUtils.getLanguageId2. It is
        // skipped when the record has both kind 1 and count 1.
        if (productHot != null && productHot.getIndex() == AppUtils.getLanguageId2(getContext())
            && !(productHot.getKind() == 1 && productHot.getKind() == 1 && productHot.getCount() == 1))
        {
            ArrayList<BillingProduct> subs = new ArrayList<>();
            subs.add(productHot);

            title = getResources().getString(R.string.store_courses_hot_title);
            subtitle = getResources().getString(R.string.store_courses_hot_discount, "");

            discount = new Word(1, title, subtitle, true, subs);
        }
        else
        {
            // The list holds the one active SKU from collectSkuIds (if any) followed by the three
            // fixed course ids.
            ArrayList<String> skuids = collectSkuIds();

            skuids.add("com.fel.one.subscription.12month.notrial");
            skuids.add("com.fel.one.subscription.6month");
            skuids.add("com.fel.one.subscription.1month");

            ArrayList<BillingProduct> subs = storeManager.getRecordsByIds(skuids);

            if (subs != null && !subs.isEmpty())
            {
                for (BillingProduct product : subs)
                {
                    new StringBuilder().append(product.getSku()).append(" ").append(product.getStatus());
                    // An active record is one with a nonzero status whose getPriceMicros() is
                    // later than the network time. The first such record marks the badge as
                    // purchased.
                    if (product.getStatus() != 0 && product.getPriceMicros() > AppUtils.getNetworkTime())
                    {
                        promoPurchased = true;
                        break;
                    }
                }
            }

            // Index 0 is read as the yearly price and index 2 as the monthly price, so at least
            // three records are required.
            if (subs != null && !subs.isEmpty() && subs.size() >= 3)
            {
                float d12 = subs.get(0).getDetails().getPriceAmountMicros() / 1000000f;
                float m1 = subs.get(2).getDetails().getPriceAmountMicros() / 1000000f;
                float m12 = d12 / 12;

                // Rounds the monthly share of the yearly price to a multiple of 5 percent.
                // Example: a yearly price of 48.0 gives 4.0 per month; against 10.0 for one month
                // that is 40, so 40/5 = 8, 5*8 = 40 and the discount is 100-40 = 60%.
                discountPercent = 100 - 5 * (Math.round((m12 / m1) * 100 / 5));

                new StringBuilder().append(d12).append(" ").append(m1).append(" ").append(discountPercent);
            }

            title = getResources().getString(R.string.store_courses_bestseller_title);
            subtitle = getResources().getString(R.string.store_courses_bestseller_discount, discountPercent + "%");

            discount = new Word(1, title, subtitle, promoPurchased, subs);
        }

        return discount;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_store_tab_courses, container, false);
    }

    /**
     * Gives the optimistic level for a card while its request runs: 5 becomes 6, 6 becomes 7 and
     * any other level becomes 6. The error path of performSubscriptionAction resets the level to
     * 5.
     */
    public final int mapActionState(int currentAction)
    {
        switch (currentAction)
        {
            case 5:
                return 6;
            case 6:
                return 7;
            default:
                return 6;
        }
    }

    /**
     * Returns a level-6 card for the first session that has count 4, or count 7 with code 0 or the
     * current language, and whose start time is still in the future. It returns null when no
     * session qualifies. A non-null result makes buildStoreItems drop the offer row and the
     * other-language cards.
     */
    public final Lesson findDiscountCard(ArrayList<StudySession> sessions)
    {
        String title = "";
        String date = "";

        for (StudySession session : sessions)
        {
            new StringBuilder().append(session.getCount()).append(" ").append(sessions.size()).append(" ").append(session.getStartedAt());

            if ((session.getCount() == 4 || (session.getCount() == 7 && (session.getCode() == 0 || session.getCode() == languageId))) && session.getStartedAt() > AppUtils.getNetworkTime())
            {
                title = AppUtils.getLanguageTitleOrEmpty(getContext(), languageId, AppUtils.getCurrentIndex(getContext()));
                date = AppUtils.formatTimestamp(session.getStartedAt(), "dd.MM.yyyy");

                return new Lesson(session.getCount(), 6, languageId, title, date);
            }
        }

        return null;
    }

    /**
     * Scans every session without breaking, so the last one that qualifies for the current
     * language is used. With none, it returns a default level-5 flower card costing 20000.
     */
    public final Lesson findOrCreateCard(ArrayList<StudySession> sessions, long now)
    {
        boolean isActive;
        Lesson element = null;

        for (StudySession session : sessions)
        {
            isActive = false;
            // 1*24*60*60*1000 is 86,400,000 ms, one day, and fits in an int. A count-2 session
            // counts if it started within the last day; any other count counts only if its start
            // time is after now.
            if (session.getCode() == languageId && ((session.getCount() == 2 && session.getStartedAt() > now - 1 * 24 * 60 * 60 * 1000) || (session.getCount() != 2 && session.getStartedAt() > now)))
            {
                isActive = true;
            }

            if (isActive)
            {
                element = buildCard(session, now);
            }
        }

        if (element == null)
        {
            element = new Lesson(2, 5, languageId, AppUtils.getLanguageTitleOrEmpty(getContext(), languageId, AppUtils.getCurrentIndex(getContext())), getResources().getString(R.string.store_courses_text_features), null, 20000);
        }

        return element;
    }

    /**
     * Collects cards for sessions of other languages (code neither languageId nor 0) under the
     * same time rule as findOrCreateCard. Count 2 is included only without a count-3 session for
     * that language. Count 3 is always included, and other counts never are.
     */
    public final ArrayList<Question> buildRecentItems(ArrayList<StudySession> sessions, long now)
    {
        ArrayList<Question> items = new ArrayList<>();
        boolean isActive;

        for (StudySession session : sessions)
        {
            isActive = false;

            if (session.getCode() != languageId && session.getCode() != 0 && ((session.getCount() == 2 && session.getStartedAt() > now - 1 * 24 * 60 * 60 * 1000) || (session.getCount() != 2 && session.getStartedAt() > now)))
            {
                isActive = (session.getCount() == 2 && !hasLifetimeAccess(sessions, session.getCode())) || session.getCount() == 3;
            }

            if (isActive)
            {
                Lesson element = buildCard(session, now);
                // Each card is wrapped in a Question keyed by the card's own id, which refreshList
                // compares to decide whether to rebuild the adapter.
                items.add(new Question(element.getId(), element));
            }
        }

        return items;
    }

    /**
     * Picks the card type and level that onLessonSubscribe acts on: level 5 offers a flower
     * subscription, 6 offers unsubscribe and 7 resubscribes directly. The local languageId shadows
     * the field, so this.languageId is used where the field is meant.
     */
    public final Lesson buildCard(StudySession session, long now)
    {
        int type;
        int level;
        int languageId;
        String title;
        String subtitle;
        String date = null;

        // A score of 1 takes precedence over the time rule: the card keeps the session's count and
        // language, shows the date and is set to level 6.
        if (session.getScore() == 1)
        {
            type = session.getCount();
            languageId = session.getCode();
            date = AppUtils.formatTimestamp(session.getStartedAt(), "dd.MM.yyyy");
            level = 6;
        }
        else if (session.getStartedAt() > now - 1 * 24 * 60 * 60 * 1000)
        {
            type = session.getCount();
            // Started within the last day: count 2 gets level 7, other counts get level 6. Counts
            // 2 and 3 keep the session's language; all others use the fragment's language.
            level = session.getCount() == 2 ? 7 : 6;
            date = AppUtils.formatTimestamp(session.getStartedAt(), "dd.MM.yyyy");
            languageId = session.getCount() != 2 && session.getCount() != 3 ? this.languageId : session.getCode();
        }
        else
        {
            // Older sessions fall back to a dateless type-2, level-5 card, that is, a fresh
            // flower-subscription offer.
            type = 2;
            level = 5;
            languageId = session.getCode();
        }

        // Count-2 cards show the session's own label; every other card shows the language title.
        title = session.getCount() == 2 ? session.getLabel() :  AppUtils.getLanguageTitleOrEmpty(getContext(), languageId, AppUtils.getCurrentIndex(getContext()));
        subtitle = getResources().getString(R.string.store_courses_text_features);
        return new Lesson(type, level, languageId, title, subtitle, date, 20000);
    }

    /**
     * Returns the rows for the adapter, or an empty list without a context. One branch builds a
     * full offer row from up to three subscription records, plus an optional course card and
     * other-language cards. The other branch returns a single offer row holding the discount badge
     * and an optional hot word.
     */
    public final ArrayList<Question> buildStoreItems()
    {
        ArrayList<Question> items = new ArrayList<>();

        if (getContext() != null)
        {
            Lesson element;

            ArrayList<String> skuIds;
            CatalogNode promoOffer = storeManager.getPremiumPurchase();

            CatalogNode courseOffer = storeManager.getCurrentCoursePurchase();
            BillingProduct hotCourseSubscription = storeManager.getActiveRecord(0);
            Word discountWord = buildDiscountBadge();

            OfferController our4 = new OfferController(getContext());
            boolean isSeasonDiscoutSet = our4.isCurrentOfferActive();

            new StringBuilder().append(courseOffer.isSelected()).append(" ").append(promoOffer.isSelected()).append(" ").append(discountWord.isLearned()).append(" ").append(hotCourseSubscription.getIndex()).append(" ").append(hotCourseSubscription.getKind()).append(" ").append(hotCourseSubscription.getStatus());

            // Full offer path: used when the course offer is not selected and the hot subscription
            // has a nonzero index, or has both count 1 and kind 1.
            if (!courseOffer.isSelected() && (hotCourseSubscription.getIndex() != 0 || (hotCourseSubscription.getCount() == 1 && hotCourseSubscription.getKind() == 1)))
            {
                long now = AppUtils.getNetworkTime();
                Word yearSubscription = null;

                // Style of the offer row, passed as the first argument of Word. Values 1 and 3 use
                // the bestseller title and 2 and 4 the hot title. The value stays 1 when no
                // special offer applies.
                int yearOpened = 1;

                skuIds = collectSkuIds();

                // Offer-controller SKUs are used only when no seasonal offer is active and no
                // purchased subscription is still active.
                if (!isSeasonDiscoutSet && skuIds.isEmpty())
                {
                    new StringBuilder().append(our4.getCurrentOfferType()).append(" ").append(our4.getStoredSku()).append(" ").append(our4.getOfferValue());

                    // Types 2 and 4 add an id only when the stored or offer SKU is non-null;
                    // otherwise yearOpened stays 1. Types not listed leave the list empty.
                    switch (our4.getCurrentOfferType())
                    {
                        case 2:
                            if (our4.getStoredSku() != null)
                            {
                                skuIds.add(our4.getStoredSku());
                                yearOpened = 2;
                            }

                            break;
                        case 3:
                            skuIds.add("com.fel.all.subscription.12month");
                            yearOpened = 3;
                            break;
                        case 4:
                            if (our4.getOfferSku() != null)
                            {
                                skuIds.add(our4.getOfferSku());
                                yearOpened = 2;
                            }

                            break;
                        case 6:
                            skuIds.add("com.fel.all.subscription.12month");
                            yearOpened = 3;
                            break;
                        case 7:
                            skuIds.add("com.fel.all.subscription.12month.30off");
                            yearOpened = 4;
                            break;
                    }
                }

                // Before this step the list holds zero or one id. Both branches add one id and the
                // line after them adds one more, so exactly three ids are looked up.
                if (skuIds.isEmpty())
                {
                    skuIds.add("com.fel.all.subscription.12month.notrial");
                    // The 6month.50off id stays in the default set only when the hot subscription
                    // is that SKU and has a nonzero status.
                    if (hotCourseSubscription.getStatus() != 0 && hotCourseSubscription.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off"))
                    {
                        skuIds.add("com.fel.all.subscription.6month.50off");
                    }
                    else
                    {
                        skuIds.add("com.fel.all.subscription.6month");
                    }
                }
                else
                {
                    if (skuIds.get(0).equalsIgnoreCase("com.fel.all.subscription.6month.50off"))
                    {
                        skuIds.add("com.fel.all.subscription.12month.notrial");
                    }
                    else
                    {
                        skuIds.add("com.fel.all.subscription.6month");
                    }
                }

                // The trial monthly id is used only when the hot subscription itself is the trial
                // monthly SKU.
                skuIds.add(!hotCourseSubscription.getSku().equalsIgnoreCase("com.fel.all.subscription.1month.trial") ? "com.fel.all.subscription.1month" : "com.fel.all.subscription.1month.trial");

                ArrayList<BillingProduct> subscriptions = storeManager.getRecordsByIds(skuIds);
                SkuDetails price6m, price1m, price12m, fullPrice12m;

                boolean trialPurchased = false;

                // More than two records are needed because index 0 supplies the lead price and
                // index 2 the monthly price. With fewer, both prices stay null and the discount
                // falls back to 60.
                if (subscriptions != null && subscriptions.size() > 2)
                {
                    for (BillingProduct product : subscriptions)
                    {
                        new StringBuilder().append(product.getSku()).append(" ").append(product.getStatus());
                        // trialPurchased becomes true on the first active record and hides the
                        // discount badge and the course card.
                        if (product.getStatus() != 0 && product.getPriceMicros() > AppUtils.getNetworkTime())
                        {
                            trialPurchased = true;
                            break;
                        }
                    }

                    price12m = subscriptions.get(0).getDetails();
                    price1m = subscriptions.get(2).getDetails();
                }
                else
                {
                    price12m = null;
                    price1m = null;
                }

                // full prices used as the reference for the hot discount
                ArrayList<String> skuIds2 = new ArrayList<>();

                skuIds2.add("com.fel.all.subscription.6month");
                skuIds2.add("com.fel.all.subscription.12month.notrial");

                ArrayList<BillingProduct> subscriptions2 = storeManager.getRecordsByIds(skuIds2);

                if (subscriptions2 != null && !subscriptions2.isEmpty())
                {
                    price6m = subscriptions2.get(0).getDetails();
                    fullPrice12m = subscriptions2.get(1).getDetails();
                }
                else
                {
                    fullPrice12m = null;
                    price6m = null;
                }

                // Only values 1 to 4 are produced above, so one of the two cases always builds
                // yearSubscription.
                switch (yearOpened)
                {
                    case 2:
                    case 4:
                        int discountValue;

                        if (price12m != null && price6m != null && fullPrice12m != null)
                        {
                            // When price12m.getSku() matches the six-month 50-off id, the discount is
                            // measured against the regular six-month price; otherwise it is
                            // measured against the full twelve-month price.
                            int months = price12m.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ? 6 : 12;
                            // Reference price: the regular six-month price for a half-year offer,
                            // otherwise the full yearly price.
                            discountValue = AppUtils.getDiscountFromPrices(getContext(), months != 6 ? fullPrice12m : price6m, price12m);

                            new StringBuilder().append(price12m).append(" ").append(fullPrice12m).append(" ").append(discountValue);
                        }
                        else
                        {
                            discountValue = 60;
                        }

                        // A discount that is not positive gives an empty subtitle instead of a
                        // percentage.
                        yearSubscription = new Word(yearOpened, getResources().getString(R.string.store_courses_hot_title), discountValue > 0 ? getResources().getString(R.string.store_courses_hot_discount, discountValue + "%") : "", trialPurchased, subscriptions);
                        break;
                    case 1:
                    case 3:
                        int discountValue2;

                        if (price12m != null && price1m != null)
                        {
                            float m12 = price12m.getPriceAmountMicros() / 1000000f;
                            float m1 = price1m.getPriceAmountMicros() / 1000000f;
                            float count = price12m.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off") ? 6 : 12;
                            float m12Per = m12 / count;

                            // Same rounding as in buildDiscountBadge, but the divisor is 6 instead
                            // of 12 when price12m.getSku() matches the six-month 50-off id. Example:
                            // 30.0 over 6 months is 5.0 per month; against 10.0 for one month that
                            // gives 50, so the badge shows 50%.
                            discountValue2 = 100 - 5 * (Math.round((m12Per / m1) * 100 / 5));

                            new StringBuilder().append(m12).append(" ").append(m1).append(" ").append(discountValue2);
                        }
                        else
                        {
                            discountValue2 = 60;
                        }

                        yearSubscription = new Word(yearOpened, getResources().getString(R.string.store_courses_bestseller_title), getResources().getString(R.string.store_courses_bestseller_discount, discountValue2 + "%"), trialPurchased, subscriptions);
                        break;
                }

                ArrayList<StudySession> sessions = storeManager.getActiveSubscriptions();
                element = null;
                boolean cardBuild = false;

                // A course card is built only when nothing is purchased, the discount badge is not
                // learned and the promo offer is not selected.
                if (!trialPurchased && !discountWord.isLearned() && !promoOffer.isSelected())
                {
                    if (!sessions.isEmpty())
                    {
                        element = findDiscountCard(sessions);
                        // cardBuild is true only for a card from findDiscountCard. That card is
                        // then shown alone, without the offer row or other-language cards.
                        cardBuild = element != null;

                        if (!cardBuild)
                        {
                            element = findOrCreateCard(sessions, now);
                        }
                    }
                    else
                    {
                        element = new Lesson(2, 5, languageId, AppUtils.getLanguageTitleOrEmpty(getContext(), languageId, AppUtils.getCurrentIndex(getContext())), getResources().getString(R.string.store_courses_text_features), null, 20000);
                    }
                }

                // The card appears only when the hot subscription's status is 0.
                if (element != null && hotCourseSubscription.getStatus() == 0)
                {
                    items.add(new Question(element.getId(), element));
                }

                if (!cardBuild)
                {
                    if (subscriptions != null && !subscriptions.isEmpty())
                    {
                        // Row index 1 is the offer row that refreshList scrolls to. Once a
                        // subscription is active the badge slot is null.
                        items.add(new Question(1, trialPurchased ? null : discountWord, yearSubscription, promoOffer, courseOffer));
                    }

                    // Other-language cards are skipped after a purchase and in a separate app.
                    if (!trialPurchased && !AppUtils.isSeparateApp(getContext()))
                    {
                        items.addAll(buildRecentItems(sessions, now));
                    }
                }
            }
            else
            {
                Word yearSubscription = null;

                // A hot word is added only when the hot subscription's index is 0; otherwise the
                // row carries just the badge.
                if (hotCourseSubscription.getIndex() == 0)
                {
                    ArrayList<BillingProduct> subs = new ArrayList<>();
                    subs.add(hotCourseSubscription);

                    yearSubscription = new Word(1, getResources().getString(R.string.store_courses_hot_title), getResources().getString(R.string.store_courses_hot_discount, ""), true, subs);
                }

                items.add(new Question(1, discountWord, yearSubscription, promoOffer, courseOffer));
            }
        }

        return items;
    }

    /**
     * Rebuilds the rows and then either replaces the adapter or updates the current one in place.
     * It needs rootView and items set by onViewCreated. The adapter listener is set again on every
     * call.
     */
    public final void refreshList()
    {
        // Clearing this first stops a later dialog dismiss from showing the loading indicator
        // again.
        reloadPending = false;

        if (pendingRequest != null)
        {
            pendingRequest.dismiss();
            pendingRequest = null;
        }

        if (getContext() != null)
        {
            ArrayList<Question> newModels = buildStoreItems();

            // The adapter is kept only when both lists have the same length and the same index at
            // every position. Example: old indices [5, 1] and new [5, 1] update in place, while
            // new [1] forces a new adapter.
            if (items.size() != newModels.size())
            {
                coursesAdapter = null;
            }
            else
            {
                for (int i = 0; i < items.size(); i++)
                {
                    if (items.get(i).getIndex() != newModels.get(i).getIndex())
                    {
                        coursesAdapter = null;
                        break;
                    }
                }
            }

            if (coursesAdapter == null)
            {
                // New rows are copied into a fresh list before a new adapter is built around it.
                items = new ArrayList<>(newModels);
                coursesAdapter = new StoreAdapter(getContext(), items);

                RecyclerView lv = rootView.findViewById(R.id.storeRecycler);

                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                lv.setLayoutManager(layoutManager);
                lv.setAdapter(coursesAdapter);

                new StringBuilder().append("coursesAdapter: ").append(openFrom).append("");

                if (openFrom == 2)
                {
                    // Defaults to the last row when no row has index 1.
                    int position = items.size() - 1;

                    for (int i = 0; i < items.size(); i++)
                    {
                        if (items.get(i).getIndex() == 1)
                        {
                            position = i;
                            break;
                        }
                    }
                    lv.scrollToPosition(position);
                    // Shifts the rows by the action bar dimension after the scroll.
                    lv.offsetChildrenVertical(getResources().getDimensionPixelSize(R.dimen.action_bar_dash_size));
                }
            }
            else
            {
                // The same list instance is kept, so edits made later through items still reach
                // the adapter.
                items.clear();
                items.addAll(newModels);

                coursesAdapter.notifyDataSetChanged();
            }

            coursesAdapter.setListener(new StoreAdapter.StoreListener()
            {
                @Override
                public void onInAppPurchase(SkuDetails details)
                {
                    if (getContext() != null)
                    {
                        // A zero value shows the no-internet dialog instead of starting a
                        // purchase.
                        if (AppUtils.getSdkVersionValue(getContext()) != 0)
                        {
                            billingManager = BillingManager.getInstance(getContext());
                            billingManager.purchase(getActivity(), details);
                            billingManager.setPurchaseListener(new BillingManager.PurchaseListener()
                            {
                                @Override
                                public void onPurchased(Purchase purchase)
                                {
                                    // The post-purchase dialog is shown at most once while it is
                                    // already visible. On dismiss it brings loading back if the
                                    // list has not been rebuilt yet.
                                    if (!purchaseHelper.isWebShown())
                                    {
                                        purchaseHelper.showWebDialog(5);
                                        purchaseHelper.setDismissListener(() -> {
                                            if (reloadPending)
                                            {
                                                showLoading();
                                            }
                                        });
                                    }

                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.courseEventType));
                                    // Re-arms the refresh listener and sets reloadPending. The SKU
                                    // is then marked active locally so the row changes before the
                                    // server refresh arrives.
                                    subscribeStoreUpdates();
                                    updateSkuState(details.getSku());
                                }

                                @Override
                                public void onError(com.android.billingclient.api.BillingResult billingResult)
                                {
                                    // Only response code 0 shows the info dialog; every other code
                                    // is ignored.
                                    if (billingResult.getResponseCode() == 0)
                                    {
                                        InfoDialog dialog = new InfoDialog();
                                        dialog.showInfo(getContext(), getString(R.string.v_p_t), getString(R.string.v_p_m));
                                    }
                                }
                            });
                        }
                        else
                        {
                            showNoInternetDialog();
                        }
                    }
                }

                @Override
                public void onSubscribe(BillingProduct product)
                {
                    if (getContext() != null)
                    {
                        if (AppUtils.getSdkVersionValue(getContext()) != 0)
                        {
                            billingManager = BillingManager.getInstance(getContext());
                            billingManager.purchase(getActivity(), product.getDetails());
                            billingManager.setPurchaseListener(new BillingManager.PurchaseListener()
                            {
                                @Override
                                public void onPurchased(Purchase purchase)
                                {
                                    if (getContext() != null)
                                    {
                                        new StringBuilder().append(purchaseHelper.isWebShown()).append(" ");
                                        if (!purchaseHelper.isWebShown())
                                        {
                                            purchaseHelper.showWebDialog(1);
                                            purchaseHelper.setDismissListener(() -> {
                                                if (reloadPending)
                                                {
                                                    showLoading();
                                                }
                                            });
                                        }

                                        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.courseEventType));

                                        // Buying the 12-month SKU is also logged as a trial
                                        // subscription when the host is a BaseSignInActivity.
                                        if (purchase.getSku().equalsIgnoreCase("com.fel.all.subscription.12month"))
                                        {
                                            if (getActivity() != null && getActivity() instanceof BaseSignInActivity)
                                            {
                                                ((BaseSignInActivity)getActivity()).logTrialSubscribed();
                                            }
                                        }

                                        subscribeStoreUpdates();
                                        // The SKU of the BillingProduct passed in is marked
                                        // active, not the SKU reported in the purchase.
                                        updateSkuState(product.getSku());
                                    }
                                }

                                @Override
                                public void onError(com.android.billingclient.api.BillingResult billingResult)
                                {
                                    new StringBuilder().append(billingResult.getDebugMessage()).append(" ");
                                }
                            });
                        }
                        else
                        {
                            showNoInternetDialog();
                        }
                    }
                }

                @Override
                public void onLessonSubscribe(int position, Lesson action)
                {
                    if (getContext() != null)
                    {
                        // Level 5 needs a subscribed account and at least 20000 flowers in the
                        // first slot of the earnings array. Level 6 asks before unsubscribing, and
                        // level 7 resubscribes without a dialog.
                        if (action.getLevel() == 5)
                        {
                            BeeEarnings bee = new BeeEarnings();
                            int[] availableFlowers = bee.getCurrentCourseEarnings(getContext());

                            if (!AppUtils.isSubscribed(getContext()))
                            {
                                showRegisterDialog();
                            }
                            else if (availableFlowers[0] >= 20000)
                            {
                                if (AppUtils.getSdkVersionValue(getContext()) != 0)
                                {
                                    SimpleDialog dialog = new SimpleDialog(getContext());

                                    dialog.showSimple(getResources().getString(R.string.dialog_store_subscribe_flowers_title), getResources().getString(R.string.dialog_store_subscribe_flowers_message, action.getTitle(), String.valueOf(action.getPoints())), getResources().getString(R.string.dialog_store_subscribe_flowers_left_btn), getResources().getString(R.string.dialog_store_subscribe_flowers_right_btn), true);

                                    dialog.setCallback(new SimpleDialog.DialogCallback() {
                                        @Override
                                        public boolean onPositive() {
                                            // In this dialog the negative callback is the one that
                                            // subscribes; the positive callback does nothing else.
                                            return false;
                                        }

                                        @Override
                                        public boolean onNegative() {
                                            performSubscriptionAction(action, position, "subscribe");
                                            return false;
                                        }
                                    });
                                }
                                else
                                {
                                    showNoInternetDialog();
                                }
                            }
                            else
                            {
                                InfoDialog dialog = new InfoDialog();
                                dialog.showInfo(getContext(), getResources().getString(R.string.dialog_store_subscribe_flowers_title), getResources().getString(R.string.dialog_subscribe_flowers_message, String.valueOf(20000), String.valueOf(availableFlowers[0])));
                            }
                        }
                        else if (action.getLevel() == 6)
                        {
                            SimpleDialog dialog = new SimpleDialog(getContext());
                            dialog.showSimple(getResources().getString(R.string.dialog_store_unsubscribe_flowers_title), getResources().getString(R.string.dialog_store_unsubscribe_flowers_message, action.getTitle()), getResources().getString(R.string.dialog_store_unsubscribe_flowers_left_btn), getResources().getString(R.string.dialog_store_unsubscribe_flowers_right_btn), false);
                            dialog.setCallback(new SimpleDialog.DialogCallback() {
                                @Override
                                public boolean onPositive() {
                                    performSubscriptionAction(action, position, "unsubscribe");
                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    return false;
                                }
                            });
                        }
                        else if (action.getLevel() == 7)
                        {
                            performSubscriptionAction(action, position, "resubscribe");
                        }
                    }
                }

                @Override
                public void onOfferExpired()
                {
                    // An expired offer changes which SKUs buildStoreItems picks, so the whole list
                    // is rebuilt.
                    refreshList();
                }
            });
        }

    }

    /**
     * Sets status 1 on every product whose details SKU matches, ignoring case, in each row that
     * has a Word. Status 1 counts as active for collectSkuIds and trialPurchased only while
     * getPriceMicros() is after the network time.
     */
    public final void updateSkuState(String skuId)
    {
        if (items != null && !items.isEmpty())
        {
            for (Question model : items)
            {
                if (model.getTranslation() != null)
                {
                    Word word = model.getTranslation();
                    ArrayList<BillingProduct> subscriptions = word.getExamples();

                    for (BillingProduct product : subscriptions)
                    {
                        if (product.getDetails().getSku().equalsIgnoreCase(skuId))
                        {
                            product.setStatus(1);
                        }
                    }
                }
            }

            if (coursesAdapter != null)
            {
                coursesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the row optimistically, then sends the request. The error listener reports the outcome
     * once: a null message means success, and any other message rolls the row back to level 5. The
     * listener removes itself after one call.
     */
    public final void performSubscriptionAction(Lesson action, int position, String requested)
    {
        if (getContext() != null)
        {
            if (AppUtils.getSdkVersionValue(getContext()) != 0)
            {
                pendingRequest = new LoadingDialog();
                pendingRequest.show(getContext());

                // An out-of-range position skips the optimistic row update, but the request is
                // still sent.
                if (position >= 0 && position < items.size())
                {
                    int actionState = items.get(position).getLesson().getLevel();
                    actionState = mapActionState(actionState);
                    items.get(position).getLesson().setLevel(actionState);

                    // The label is blanked while the request is pending.
                    items.get(position).getLesson().setLabel("");

                    coursesAdapter.updateItem(items.get(position), position);
                }

                storeManager.setErrorListener(new SubscriptionManager.ErrorListener() {
                    @Override
                    public void onError(String errorMessage) {
                        if (errorMessage == null) {
                            if (getActivity() != null && getActivity() instanceof BaseSignInActivity) {
                                if (requested.equalsIgnoreCase("subscribe")) {
                                    ((BaseSignInActivity) getActivity()).logFlowerSubscribe(languageId);
                                } else if (requested.equalsIgnoreCase("unsubscribe")) {
                                    ((BaseSignInActivity) getActivity()).logFlowerUnsubscribe(languageId);
                                }
                            }

                            // The post-purchase dialog follows only a successful subscribe;
                            // unsubscribe and resubscribe outcomes show nothing.
                            if (requested.equalsIgnoreCase("subscribe")) {
                                if (!purchaseHelper.isWebShown()) {
                                    purchaseHelper.showWebDialog(2);
                                }
                            }
                        } else {
                            pendingRequest.dismiss();
                            items.get(position).getLesson().setLevel(5);
                            items.get(position).getLesson().setLabel("");

                            coursesAdapter.updateItem(items.get(position), position);
                            // runOnUiThread shows the error dialog on the main thread whichever
                            // thread calls onError.
                            if (getContext() instanceof BaseSignInActivity) {
                                ((BaseSignInActivity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        InfoDialog dialog = new InfoDialog();
                                        dialog.showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title), errorMessage);
                                    }
                                });
                            }
                        }

                        storeManager.setErrorListener(null);
                    }
                });

                // A resubscribe is sent to the server as a plain subscribe.
                storeManager.sendSubscription(requested.equalsIgnoreCase("resubscribe") ? "subscribe" : requested, action.getPosition());
            }
            else
            {
                showNoInternetDialog();
            }
        }
    }

    /**
     * Arms the reload: each refresh from the subscription manager re-queries billing products,
     * which leads to refreshList. It also hides loading and closes any pending request dialog.
     */
    public final void subscribeStoreUpdates()
    {
        reloadPending = true;

        storeManager.setRefreshListener(new SubscriptionManager.RefreshListener() {
            @Override
            public void onRefresh() {
                queryPurchases();
                hideLoading();

                if (pendingRequest != null) {
                    pendingRequest.dismiss();
                    pendingRequest = null;
                }
            }
        });
    }

    public final void showNoInternetDialog()
    {
        if (getContext() != null)
        {
            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(getContext(), getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
        }
    }

    public final void showRegisterDialog()
    {
        if (getContext() != null)
        {
            SimpleDialog dialog = new SimpleDialog(getContext());
            dialog.showSimple(getResources().getString(R.string.dialog_register_to_buy_with_flowers_title), getResources().getString(R.string.dialog_register_to_buy_with_flowers_message), getResources().getString(R.string.dialog_register_to_buy_with_flowers_button_ok), getResources().getString(R.string.dialog_register_to_buy_with_flowers_button_cancel), false);

            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {
                    // The positive button asks the host MainActivity to clear its course
                    // fragments.
                    if (getActivity() != null)
                    {
                        ((MainActivity)getActivity()).clearCoursesFragments(true);
                    }
                    return false;
                }

                @Override
                public boolean onNegative() {
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The performance trace covers the whole setup, including the first list build.
        Trace myTrace = com.google.firebase.perf.FirebasePerformance.startTrace("storeTabCourses");
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null)
        {
            // rootView, storeManager and languageId are set before buildStoreItems, which reads
            // storeManager and languageId.
            rootView = view;

            storeManager = SubscriptionManager.getInstance(getContext());
            languageId = AppUtils.getLanguageId2(getContext());
            items = buildStoreItems();
            purchaseHelper = new StorePromoDialog(getContext());

            if (getArguments() != null)
            {
                openFrom = getArguments().getInt("openFrom", 2);
                new StringBuilder().append("storeTabCourses: ").append(openFrom);
            }

            // With no rows yet, a loading dialog waits for the billing refresh; otherwise the list
            // is shown at once.
            if (items == null || items.isEmpty())
            {
                showLoading();
            }
            else
            {
                refreshList();
            }

            // Requests fresh subscription status; the listener registered just after it receives
            // the result.
            storeManager.refreshSubscriptionStatus();
            subscribeStoreUpdates();
        }
        myTrace.stop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        rootView = null;
        items = null;
        loadingIndicator = null;

        // Listeners are removed from the billing manager so its callbacks stop reaching this
        // fragment after its view is gone.
        if (billingManager != null)
        {
            billingManager.setPurchaseUpdateListener(null);
            billingManager.setAvailableListener(null);
            billingManager.setPurchaseListener(null);
        }

        billingManager = null;
        purchaseHelper = null;
        pendingRequest = null;

        // The subscription manager's listeners are cleared before the reference is dropped, for
        // the same reason.
        storeManager.setRefreshListener(null);
        storeManager.setErrorListener(null);
        storeManager = null;
        coursesAdapter = null;
    }
}

/*
 * Builds the store tab that lists hint packs: two packs paid with bees, priced from score
 * thresholds, plus a Google Play group put first once product details arrive. onViewCreated gets
 * the shared BillingManager, fills hintGroups and queries four product ids; after each change to
 * the list, setupRecycler rebuilds the adapter over hintGroups. A click on a type 2 item registers
 * a purchase listener that saves hints locally, then starts a billing purchase. A click on a type
 * 4 or 5 item checks the subscription and bee balance, asks for confirmation, then calls a
 * Firebase callable function whose reply drives the success or error dialogs.
 */
package app.store2;

import app.billing.HintGroup;
import app.billing.SkuHolder;
import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.store.HintsAdapter;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ConfigFactory;
import app.dashboard3.BaseSignInActivity;
import app.model4.ScoreThresholds;

import android.content.Context;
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

import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store tab for buying hints.
 */
public class StoreHintsFragment extends Fragment
{

    /**
     * The order of the groups is the display order. The list is null after onDestroyView and is
     * refilled by initHintsList for the next view.
     */
    public ArrayList<HintGroup> hintGroups;
    public BillingManager billing;
    /**
     * Appended last to the text that is MD5-hashed for the purchase request in
     * sendPurchaseRequest.
     */
    public String hashKey = "HASH_SALT_PLACEHOLDER";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.more_store_tab_hints, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dropping the list means a recreated view starts from a new list, so the easy and smart
        // groups are not appended a second time.
        hintGroups = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null)
        {
            // billing must be set before loadSkuDetails and before any click, because both use it
            // without a null check.
            billing = BillingManager.getInstance(getContext());
            // Each stage writes the same Crashlytics custom key, so the last value shows how far
            // setup got.
            FirebaseCrashlytics.getInstance().setCustomKey("lnevkrjvnrelve", "onViewCreated ");
            initHintsList(view);
            loadSkuDetails(view);
        }
    }

    public final void initHintsList(View view)
    {

        if (getContext() != null && view != null)
        {
            // An existing list is reused, so any groups already in it stay ahead of the two added
            // here.
            if (hintGroups == null)
            {
                hintGroups = new ArrayList<>();
            }
            FirebaseCrashlytics.getInstance().setCustomKey("lnevkrjvnrelve", "initializeFreeHintsList ");
            ScoreThresholds scoreThresholds = new ConfigFactory().getScoreThresholds(getContext());
            ArrayList<SkuHolder> hintsEasy = new ArrayList<>();
            // The first argument scales with hitBonus[0] by the pack size: with hitBonus[0] = 3,
            // the three packs give 30, 150 and 300 for 10, 50 and 100.
            hintsEasy.add(new SkuHolder(scoreThresholds.hitBonus[0] * 10, 10));
            hintsEasy.add(new SkuHolder(scoreThresholds.hitBonus[0] * 50, 50));
            hintsEasy.add(new SkuHolder(scoreThresholds.hitBonus[0] * 100, 100));

            // Type 4 marks the easy group; click handling and the server request use it to pick
            // the easy texts and to send hintType 1.
            hintGroups.add(new HintGroup(4, R.drawable.ic_store_hints_easy, R.drawable.ic_hint_easy, getResources().getString(R.string.store_hints_easy_hints_name), getResources().getString(R.string.store_hints_easy_hints_description), hintsEasy));

            ArrayList<SkuHolder> hintsSmart = new ArrayList<>();
            hintsSmart.add(new SkuHolder(scoreThresholds.hitBonus[1] * 10, 10));
            hintsSmart.add(new SkuHolder(scoreThresholds.hitBonus[1] * 50, 50));
            hintsSmart.add(new SkuHolder(scoreThresholds.hitBonus[1] * 100, 100));

            // Type 5 marks the smart group; downstream, any type other than 4 gets the smart texts
            // and is sent as hintType 2.
            hintGroups.add(new HintGroup(5, R.drawable.ic_store_hints_smart, R.drawable.ic_hint_smart, getResources().getString(R.string.store_hints_smart_hints_name), getResources().getString(R.string.store_hints_smart_hints_description), hintsSmart));

            // initialize recycler
            setupRecycler(view);
        }
    }

    public final void loadSkuDetails(View view)
    {

        if (getContext() != null && view != null)
        {
            billing.setSkuListener(new BillingManager.SkuListener()
            {
                // Held weakly; onSkuDetails does nothing once the referenced context has been
                // cleared.
                private final WeakReference<Context> contextRef = new WeakReference<>(getContext());

                @Override
                public void onSkuDetails(List<SkuDetails> skuDetailsList)
                {
                    if (contextRef.get() != null)
                    {
                        // config
                        ScoreThresholds scoreThresholds = new ConfigFactory().getScoreThresholds(contextRef.get());
                        ArrayList<SkuHolder> hintsSkuHolders = new ArrayList<>();
                        // read
                        for (SkuDetails sku : skuDetailsList)
                        {
                            String price = AppUtils.formatPrice(contextRef.get(), sku.getPriceCurrencyCode(), sku.getPriceAmountMicros());
                            // Each known product id maps to a pair of threshold values, such as
                            // comboBonus[0] and comboBonus[1]. Ids outside the four cases are
                            // skipped.
                            switch (sku.getSku())
                            {
                                case "com.fel.all.gamepackage1":
                                {
                                    hintsSkuHolders.add(new SkuHolder(sku, price, scoreThresholds.comboBonus[0], scoreThresholds.comboBonus[1]));
                                }
                                break;
                                case "com.fel.all.gamepackage2":
                                {
                                    hintsSkuHolders.add(new SkuHolder(sku, price, scoreThresholds.streakBonus[0], scoreThresholds.streakBonus[1]));
                                }
                                break;
                                case "com.fel.all.gamepackage3":
                                {

                                    hintsSkuHolders.add(new SkuHolder(sku, price, scoreThresholds.perfectBonus[0], scoreThresholds.perfectBonus[1]));
                                }
                                break;
                                case "com.fel.all.gamepackage4":
                                {
                                    hintsSkuHolders.add(new SkuHolder(sku, price, scoreThresholds.maxBonus[0], scoreThresholds.maxBonus[1]));
                                }
                                break;
                            }
                        }

                        FirebaseCrashlytics.getInstance().setCustomKey("lnevkrjvnrelve", "initialize $ ");

                        // If no returned product matches, the list is left as it is, holding only
                        // the bee-priced groups.
                        if (!hintsSkuHolders.isEmpty())
                        {
                            if (hintGroups != null && !hintGroups.isEmpty())
                            {
                                // The Play group, type 2, goes at index 0. If the list is empty or
                                // null by now, a new list holding only this group is made.
                                hintGroups.add(0, new HintGroup(2, hintsSkuHolders));
                            }
                            else
                            {
                                hintGroups = new ArrayList<>();
                                hintGroups.add(new HintGroup(2, hintsSkuHolders));
                            }
                            // A new HintsAdapter is built over the current list each time rather
                            // than the old one being notified.
                            setupRecycler(view);
                        }
                    }
                }

                @Override
                public void onError(String message)
                {

                }
            });

            // These ids must match the switch cases here and in grantPurchasedHints. The listener
            // is set before the query so that the result reaches it.
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("com.fel.all.gamepackage1");
            skuList.add("com.fel.all.gamepackage2");
            skuList.add("com.fel.all.gamepackage3");
            skuList.add("com.fel.all.gamepackage4");
            billing.queryInAppProducts(skuList);
        }
    }

    public final void setupRecycler(View view)
    {

        if (getContext() == null || view == null)
        {
            return;
        }

        // Runs again after every list change; each call sets a new layout manager, adapter and
        // click listener.
        RecyclerView recyclerView = view.findViewById(R.id.hintsRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        HintsAdapter adapter = new HintsAdapter(getContext(), hintGroups);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new HintsAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int type, SkuHolder skuHolder)
            {
                onHintPurchaseClicked(type, skuHolder);
            }
        });
    }

    /**
     * Receives every adapter click. type chooses between Play billing (2) and spending bees (4 or
     * 5).
     */
    public final void onHintPurchaseClicked(int type, SkuHolder skuHolder)
    {
        if (getContext() == null)
        {
            return;
        }
        // A value of 0 from getSdkVersionValue is treated as no internet, and the purchase stops
        // with a message.
        if (AppUtils.getSdkVersionValue(getContext()) == 0)
        {
            new InfoDialog().showInfo(getContext(), getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
            return;
        }

        // pre buy in google billing
        if (type == 2)
        {
            // The purchase listener is registered before the billing flow starts so that it
            // receives this purchase. Play items get no local bee check.
            grantPurchasedHints();
            billing.purchase(getActivity(), skuHolder.getDetails());
            return;
        }
        // hint buy by bee
        if (AppUtils.isSubscribed(getContext()))
        {
            // Buying with bees needs a subscription; without one the register dialog is shown
            // instead.
            BeeEarnings earnings = new BeeEarnings();
            int[] netBeeCount = earnings.getCurrentCourseEarnings(getContext());
            // Only the first element, the available bee count, is used.
            int netBeesAvailable = netBeeCount[0];
            // buy dialog
            if (netBeesAvailable >= skuHolder.getPosition())
            {
                SimpleDialog simpleDialog = new SimpleDialog(getContext());
                // The cancel label goes in the first button slot and the buy label in the second,
                // so onNegative carries the buy action and onPositive only closes.
                simpleDialog.showSimple(getResources().getString(R.string.store_hints_by_dialog_title), getResources().getString(type == 4 ? R.string.store_hints_by_dialog_question_easy : R.string.store_hints_by_dialog_question_smart, String.valueOf(skuHolder.getQuantity()), String.valueOf(skuHolder.getPosition())), getResources().getString(R.string.store_hints_by_dialog_cancel_btn), getResources().getString(R.string.store_hints_by_dialog_buy_btn), true);
                simpleDialog.setCallback(new SimpleDialog.DialogCallback()
                {
                    @Override
                    public boolean onPositive()
                    {
                        return false;
                    }

                    @Override
                    public boolean onNegative()
                    {
                        // sendPurchaseRequest repeats the connectivity and bee checks before it
                        // calls the server.
                        sendPurchaseRequest(type, skuHolder);
                        return false;
                    }
                });
            }
            // no more bees
            else
            {
                InfoDialog infoDialog = new InfoDialog();
                // The message gets the needed count first, then the owned count; for example, a
                // 150-bee pack with 120 bees available shows 150 and 120.
                infoDialog.showInfo(getContext(), getResources().getString(R.string.store_hints_by_dialog_no_flowers_title), getString(R.string.store_hints_by_dialog_no_flowers_message, String.valueOf(skuHolder.getPosition()), String.valueOf(netBeesAvailable)));
            }
        }
        else
        {
            showRegisterDialog();
        }
    }

    public final void sendPurchaseRequest(int type, SkuHolder skuHolder)
    {
        if (getContext() == null)
        {
            return;
        }
        if (AppUtils.getSdkVersionValue(getContext()) == 0)
        {
            new InfoDialog().showInfo(getContext(), getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
            return;
        }

        DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        // Dismissed in the failure listener and on a successful completion.
        progressDialog.show2(getContext());

        BeeEarnings earnings = new BeeEarnings();
        int[] netBeeCount = earnings.getCurrentCourseEarnings(getContext());
        int netBeesAvailable = netBeeCount[0];

        // Context must be a BaseSignInActivity. With no signed-in user, no request is sent.
        FirebaseUser user = ((BaseSignInActivity) getContext()).getCurrentUser();
        if (user != null)
        {
            // The balance is checked again against earnings read just now, not the figure from the
            // confirmation step.
            if (netBeesAvailable >= skuHolder.getPosition())
            {
                Map<String, Object> jsonParams = new HashMap<>();

                jsonParams.put("flowers", skuHolder.getPosition());
                jsonParams.put("hints", skuHolder.getQuantity());
                // Type 4 maps to hintType 1, and any other type maps to 2.
                jsonParams.put("hintType", type == 4 ? 1 : 2);
                // The three numbers are added as ints before string concatenation. For 150 bees,
                // 50 hints and type 4, that gives 150+50+1 = 201, so the hashed text is "201",
                // then the user document id, then hashKey.
                jsonParams.put("hash", AppUtils.md5((skuHolder.getPosition() + skuHolder.getQuantity() + (type == 4 ? 1 : 2)) + AppUtils.getUserDocId(user) + hashKey));

                jsonParams.toString();

                // Records the full request map under a Crashlytics key that later steps of this
                // request overwrite.
                FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", jsonParams.toString());

                // Calls the IN_GAME_PURCHASE callable with the map. A failed task runs both
                // listeners: onFailure dismisses the progress dialog, and onComplete only logs.
                FirebaseFunctions.getInstance().getHttpsCallable("IN_GAME_PURCHASE").call(jsonParams).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        new StringBuilder().append("onFailure: ").append(e.getMessage());
                        FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", "onFailure: " + e.getMessage());
                        progressDialog.dismiss();
                    }
                }).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>()
                {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task)
                    {
                        // Stops if the fragment is detached by the time the reply arrives, before
                        // any dialog uses the context.
                        if (getContext() == null)
                        {
                            return;
                        }
                        if (task.isSuccessful())
                        {
                            progressDialog.dismiss();
                            // A null result or null data is only logged; no dialog is shown to the
                            // user.
                            if (task.getResult() != null && task.getResult().getData() != null)
                            {
                                task.getResult().getData().toString();

                                FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", task.getResult().getData().toString());

                                // Expects the callable to return a map; a "data" entry equal to
                                // "ok" leads to the success dialog with the hint count.
                                HashMap<String, Object> result = (HashMap) task.getResult().getData();

                                if (result.containsKey("data") && String.valueOf(result.get("data")).equals("ok"))
                                {
                                    new InfoDialog().showInfo(getContext(), getString(R.string.store_hints_by_dialog_success_title), getString(type == 4 ? R.string.store_hints_by_dialog_success_message_easy : R.string.store_hints_by_dialog_success_message_smart, String.valueOf(skuHolder.getQuantity())));
                                }
                                else
                                {
                                    // Any other reply goes to showPurchaseError, with the cost and
                                    // the bee count that were read before the call.
                                    showPurchaseError(result, skuHolder.getPosition(), netBeesAvailable);
                                }
                            }
                            else
                            {
                                FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", "Error getData == null");
                            }
                        }
                        else
                        {
                            // For an unsuccessful task the error is only logged here; onFailure
                            // has already dismissed the progress dialog.
                            new StringBuilder().append("getException: ").append(task.getException());
                            FirebaseCrashlytics.getInstance().setCustomKey("sdajhfudksafgd12", "getException: " + task.getException());
                        }
                    }
                });
            }
            // no more bees
            else
            {
                InfoDialog infoDialog = new InfoDialog();
                infoDialog.showInfo(getContext(), getResources().getString(R.string.store_hints_by_dialog_no_flowers_title), getString(R.string.store_hints_by_dialog_no_flowers_message, String.valueOf(skuHolder.getPosition()), String.valueOf(netBeesAvailable)));
            }
        }
    }

    public final void showPurchaseError(HashMap<String, Object> resultData, int flowersNeeded, int flowersOwned)
    {
        if (getContext() == null)
        {
            return;
        }
        // These defaults are shown when the reply has no error map, no code, or a code other than
        // 1 or 2.
        String title = getResources().getString(R.string.dialog_wrong_title);
        String message = getResources().getString(R.string.promo_code_result_unexpected_error_code);

        boolean mainError = resultData.containsKey("error");
        if (mainError)
        {
            HashMap<String, Object> errorData = (HashMap) resultData.get("error");
            boolean code = errorData.containsKey("code");
            if (code)
            {
                // The code value must arrive as an Integer for this unboxing cast.
                int errorCode = (int) errorData.get("code");
                switch (errorCode)
                {
                    // Code 1 shows a fixed title and message pair.
                    case 1:
                    {
                        title = getResources().getString(R.string.err_un_ti);
                        message = getResources().getString(R.string.re_in_me);
                    }
                    break;

                    // Code 2 reuses the out-of-bees texts, filled with the needed count first and
                    // then the owned count.
                    case 2:
                    {
                        title = getResources().getString(R.string.store_hints_by_dialog_no_flowers_title);
                        message = getString(R.string.store_hints_by_dialog_no_flowers_message, String.valueOf(flowersNeeded), String.valueOf(flowersOwned));
                    }
                    break;
                }
            }
        }

        InfoDialog infoDialog = new InfoDialog();
        infoDialog.showInfo(getContext(), title, message);
    }

    /**
     * Only registers the listener; it must run before billing.purchase, and the listener is what
     * saves hints once the purchase succeeds.
     */
    public void grantPurchasedHints()
    {
        billing.setPurchaseListener(new BillingManager.PurchaseListener()
        {
            @Override
            public void onPurchased(Purchase purchase)
            {
                if (getContext() == null)
                {
                    return;
                }
                ScoreThresholds scoreThresholds = new ConfigFactory().getScoreThresholds(getContext());
                int hintReward = 0;
                int hintType = 0;
                // Reward and type come from the same threshold pair the store used for that
                // product. An unknown id leaves both at 0, and they are still saved and reported.
                switch (purchase.getSku())
                {
                    case "com.fel.all.gamepackage1":
                    {
                        hintReward = scoreThresholds.comboBonus[0];
                        hintType = scoreThresholds.comboBonus[1];
                    }
                    break;
                    case "com.fel.all.gamepackage2":
                    {
                        hintReward = scoreThresholds.streakBonus[0];
                        hintType = scoreThresholds.streakBonus[1];
                    }
                    break;
                    case "com.fel.all.gamepackage3":
                    {
                        hintReward = scoreThresholds.perfectBonus[0];
                        hintType = scoreThresholds.perfectBonus[1];
                    }
                    break;
                    case "com.fel.all.gamepackage4":
                    {
                        hintReward = scoreThresholds.maxBonus[0];
                        hintType = scoreThresholds.maxBonus[1];
                    }
                    break;
                }
                // save
                new HintsManager().saveHints(getContext(), hintReward, hintType);

                InfoDialog infoDialog = new InfoDialog();
                // The message shows the reward first, then the type, as numbers.
                infoDialog.showInfo(getContext(), getString(R.string.store_hints_by_dialog_success_title), getString(R.string.store_hints_by_dialog_success_message_buy, String.valueOf(hintReward), String.valueOf(hintType)));
            }

            @Override
            public void onError(com.android.billingclient.api.BillingResult result)
            {
                if (getContext() == null)
                {
                    return;
                }
                // Only a response code of 0 shows a dialog; any other code gives no feedback here.
                if (result.getResponseCode() == 0)
                {
                    InfoDialog infoDialog = new InfoDialog();
                    infoDialog.showInfo(getContext(), getString(R.string.v_p_t), getString(R.string.v_p_m));
                }
            }
        });
    }

    public final void showRegisterDialog()
    {
        if (getContext() == null)
        {
            return;
        }
        SimpleDialog simpleDialog = new SimpleDialog(getContext());
        // Unlike the buy dialog, the last argument is false here, and the OK label sits in the
        // positive slot.
        simpleDialog.showSimple(getResources().getString(R.string.dialog_register_to_buy_hints_title), getResources().getString(R.string.dialog_register_to_buy_hints_message), getResources().getString(R.string.dialog_register_to_buy_hints_button_ok), getResources().getString(R.string.dialog_register_to_buy_hints_button_cancel), false);
        simpleDialog.setCallback(new SimpleDialog.DialogCallback()
        {
            @Override
            public boolean onPositive()
            {
                // With MainActivity as host, the positive button clears the course fragments; in
                // any other host it only closes the dialog.
                if (getContext() instanceof MainActivity)
                {
                    ((MainActivity) getContext()).clearCoursesFragments(true);
                }
                return false;
            }

            @Override
            public boolean onNegative()
            {
                return false;
            }
        });
    }
}

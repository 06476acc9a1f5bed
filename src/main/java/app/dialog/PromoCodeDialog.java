/*
 * Collects a promo code in a custom dialog and sends it, with the current course ID, to the
 * "PROMOCODE_activate" Firebase callable function. It turns the reply into one PromoResult, which
 * picks a follow-up info dialog and any side effects. show() must run first, because it inflates
 * the layout and assigns codeInput, applyButton and loader, which submit() and activateCode()
 * read. Control runs from the apply button or the keyboard Done action into submit(), then into
 * the asynchronous activateCode() callback, and from there to showResult() either directly or
 * through parseError(). The Context is cast to Activity throughout, and on some results also to
 * MainActivity or BaseSignInActivity.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.events.CourseEvent;
import app.dashboard3.BaseSignInActivity;
import app.events.ActionEvent;
import app.model.BillingProduct;
import app.notifications.OfferController;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance wraps one Dialog, so calling show() a second time on the same instance reconfigures
 * that same Dialog instead of opening a new one.
 */
public class PromoCodeDialog {

    /**
     * Created in the constructor and hidden or shown through DialogVisibilityHelper. It is never
     * recreated, so every callback in this class acts on this one window.
     */
    private final Dialog dialog;
    /**
     * Must be an Activity, because show(), submit() and showResult() cast it to check
     * isFinishing() and to read display metrics. The subscription results cast it to MainActivity,
     * and the offer dismiss listener casts it to BaseSignInActivity.
     */
    private final Context context;

    /**
     * Stays null until show() runs, which is why activateCode() and its callback null-check it
     * before showing or dismissing it.
     */
    private DelayedProgressDialog loader;
    /**
     * Assigned in show(). submit() reads its text without a null check, so submit() is only
     * reachable after show() has wired the listeners that call it.
     */
    private EditText codeInput;
    /**
     * Assigned in show() and disabled at the start of submit(). The dialog is hidden on every path
     * that sends a request, so this class never re-enables it.
     */
    private LinearLayout applyButton;

    /**
     * Only builds the bare Dialog. The feature request, layout, window settings and listeners are
     * all deferred to show().
     */
    public PromoCodeDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * Does nothing when the Activity is finishing, so no view lookups, listeners or loader are set
     * up in that case and the later fields stay null.
     */
    public void show() {
        if(!((Activity) context).isFinishing()) {

            // Android requires window features to be requested before content is set, so this call
            // has to stay ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_with_input_layout);
            // Together with setCancelable(true) on the next line, a tap outside the dialog does
            // not close it, but the back key still does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                // The transparent background lets the layout's own drawables form the visible
                // shape. MATCH_PARENT width on the next line stretches the dialog across the
                // screen.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Created here instead of in the constructor, so the loader exists only once the
            // dialog has been shown.
            loader = new DelayedProgressDialog();

            // Declared final because the global-layout listener below captures it to measure its
            // height.
            final LinearLayout titleContainer = (LinearLayout) dialog.findViewById(R.id.titleContainer);
            TextViewCustom title = (TextViewCustom) dialog.findViewById(R.id.title_txt);

            final LinearLayout messageContainer = (LinearLayout) dialog.findViewById(R.id.messageContainer);
            final TextViewCustom message = (TextViewCustom) dialog.findViewById(R.id.message_txt);

            LinearLayout buttonsContainer = (LinearLayout) dialog.findViewById(R.id.buttonsContainer);

            codeInput = (EditText) dialog.findViewById(R.id.editTextPromoCode);

            LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.leftBtn);
            TextViewCustom cancelButtonText = (TextViewCustom) dialog.findViewById(R.id.leftTxt);
            applyButton = (LinearLayout) dialog.findViewById(R.id.right_btn);
            TextViewCustom applyButtonText = (TextViewCustom) dialog.findViewById(R.id.okBtn_txt);

            // Every label is set in code from string resources, so the shared
            // dialog_with_input_layout can serve other dialogs with different text.
            title.setText(context.getString(R.string.dialog_promo_code_title));
            message.setTextHtml(context.getString(R.string.dialog_promo_code_body));
            cancelButtonText.setText(context.getString(R.string.dialog_promo_code_cancel_button));
            applyButtonText.setText(context.getString(R.string.dialog_promo_code_ok_button));

            // Forces the cancel and apply buttons side by side, whatever orientation the shared
            // layout declares.
            buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);

            codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the Done action is handled. Returning true consumes it even when the
                    // field is empty, so Done on an empty field does nothing. Other actions return
                    // false and fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The check is on raw length, so a whitespace-only entry still reaches
                        // submit(). submit() then skips the request because it tests the trimmed
                        // text.
                        if (textView.getText() != null && textView.getText().toString().length() > 0) {
                            submit();
                        }

                        return true;
                    }

                    return false;
                }
            });

            codeInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // SHOW_IMPLICIT asks for the soft keyboard without forcing it, so a tap on the
                    // field reopens the keyboard if the user had dismissed it.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // Detect message container change in size and change message size if message is too big
            message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The listener removes itself before measuring, so the resize runs only once,
                    // on the first layout pass, and changing the height does not trigger it again.
                    message.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int pTitle = titleContainer.getMeasuredHeight();
                    int pMessage = messageContainer.getMeasuredHeight();

                    // The screen height comes from the Activity's default display, so the same
                    // cast-to-Activity requirement applies here.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int mHeight = displaymetrics.heightPixels;

                    // Checks whether title plus message take at least 75 percent of the screen
                    // height. Example: with mHeight 2000, pTitle 200 and pMessage 1400, (100 /
                    // 2000) * 1600 = 80, which meets the 75 threshold.
                    if ((100 / (float) mHeight) * (pTitle + pMessage) >= 75.0f) {
                        // Caps the message container so that title plus message fill exactly 75
                        // percent of the screen. With the numbers above: 2000 - 200 - (2000 / 100)
                        // * 25 = 1300, and 200 + 1300 = 1500, which is 75 percent of 2000.
                        int layoutMessageContainerNewHeight = mHeight - pTitle - (int) ((mHeight / (float) 100) * 25.0f);
                        messageContainer.getLayoutParams().height = layoutMessageContainerNewHeight;
                        messageContainer.invalidate();
                    }
                }
            });

            new ClickHelper(cancelButton, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Cancel only hides the dialog. No request is made and no result dialog
                    // follows.
                    new DialogVisibilityHelper().setDialogVisible(false, dialog);
                    return false;
                }
            });
            new ClickHelper(applyButton, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // The apply button submits without checking for empty text, leaving that to
                    // submit()'s trimmed-text test.
                    submit();
                    return false;
                }
            });

            // The dialog becomes visible only after every view and listener is configured, so no
            // input can arrive before submit() has its fields.
            new DialogVisibilityHelper().setDialogVisible(true, dialog);
        }
    }

    private void submit() {
        // The untrimmed text is kept and sent as is. Trimming is used only to decide whether
        // anything was typed.
        String codeValue = codeInput.getText().toString();
        // Disabled before any other check, so even a tap that gets rejected below leaves the apply
        // button inactive.
        applyButton.setEnabled(false);

        // When AppUtils.getSdkVersionValue returns 0, the request is skipped and the promo dialog
        // is swapped for the internet-connection info dialog. Nothing is sent in that case.
        if(AppUtils.getSdkVersionValue(this.context) == 0) {
            if(!((Activity) context).isFinishing()) {
                new DialogVisibilityHelper().setDialogVisible(false, dialog);
                new InfoDialog().showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R.string.internet_connection_message));
            }
            return;
        }

        // The code is sent only when it has non-whitespace characters. The request is
        // asynchronous, so the dialog is hidden right after it starts, and the result arrives
        // later through showResult().
        if(!codeValue.trim().isEmpty()) {
            activateCode(codeValue);

            new DialogVisibilityHelper().setDialogVisible(false, dialog);
        }

    }

    /**
     * The request payload is a map with the entered code under "promocode" and the current course
     * ID from AppUtils.getLanguageId2 under "course_id". The callback maps the reply to a
     * PromoResult, defaulting to ANOTHER_ERROR, and hands it to showResult().
     */
    private void activateCode(String code) {
        // The loader is shown before the network call and dismissed first in the completion
        // callback, so it closes on success and on failure alike.
        if (loader != null) {
            loader.show2(context);
        }

        Map<String, Object> postData = new HashMap<>();
        postData.put("promocode", code);
        postData.put("course_id", AppUtils.getLanguageId2(context));

        com.google.firebase.functions.FirebaseFunctions.getInstance()
            .getHttpsCallable("PROMOCODE_activate")
            .call(postData)
            .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.functions.HttpsCallableResult>() {
                @Override
                public void onComplete(@androidx.annotation.NonNull com.google.android.gms.tasks.Task<com.google.firebase.functions.HttpsCallableResult> task) {
                    if (loader != null) {
                        loader.dismiss();
                    }

                    // A failed task, or a success with null result or null data, goes straight to
                    // the generic ANOTHER_ERROR message and skips parseError().
                    if(task.isSuccessful() && task.getResult() != null && task.getResult().getData() != null) {
                        // Defaults used when "commands" has an unrecognized name or a null name or
                        // value. That reply still reaches showResult() and shows the generic
                        // error.
                        PromoResult result = PromoResult.ANOTHER_ERROR;
                        int numberValue = 0;
                        String stringValue = null;
                        ArrayList<Integer> arrayValue = null;

                        // The callable's data is taken to be a string-keyed map. A reply with a
                        // "commands" entry goes to parsing, and one without it goes to
                        // parseError().
                        HashMap<String, Object> apiResults = (HashMap<String, Object>)task.getResult().getData();

                        if(apiResults.containsKey("commands")) {
                            HashMap<String, Object> commands = (HashMap<String, Object>)apiResults.get("commands");
                            if(commands != null) {
                                // Only a single command is read, a name and value pair. The name
                                // picks the PromoResult, and the value holds either a number of
                                // months or hints, a custom spec, or an offer key.
                                Object nameObject = commands.get("name");
                                Object valueObject = commands.get("value");
                                if(nameObject != null && valueObject != null) {
                                    switch (nameObject.toString()) {
                                        case "all_in_one_subscription_all":
                                            result = PromoResult.SUBSCRIBE_ALL;
                                            // For the numeric commands, the value's string form is
                                            // parsed as an int. Example: a value of "3" gives
                                            // numberValue 3, which showResult() uses to choose
                                            // between singular and plural wording.
                                            numberValue = Integer.parseInt(valueObject.toString());
                                            break;
                                        case "all_in_one_subscription_course":
                                            result = PromoResult.SUBSCRIBE_CURRENT;
                                            numberValue = Integer.parseInt(valueObject.toString());
                                            break;
                                        // The value has the form "months:id,id,...". Example:
                                        // "6:3,7" gives numberValue 6 and arrayValue [3, 7].
                                        case "all_in_one_subscription_custom":
                                            result = PromoResult.SUBSCRIBE_CUSTOM;
                                            try {
                                                String[] resultString = valueObject.toString().split(":");
                                                // Anything other than exactly one colon leaves
                                                // arrayValue null. showResult() then returns early
                                                // with no result dialog.
                                                if (resultString.length == 2) {
                                                    // The list is created before any number is parsed.
                                                    // If the months part fails to parse, it stays empty
                                                    // and numberValue stays 0, and showResult() returns
                                                    // early on the empty list.
                                                    arrayValue = new ArrayList<>();

                                                    try {
                                                        numberValue = Integer.parseInt(resultString[0]);

                                                        try {
                                                            // Each ID is trimmed before parsing, but the months
                                                            // part is not. Parsing stops at the first bad ID,
                                                            // and the IDs read so far are kept. Example:
                                                            // "6:3,x,7" gives [3].
                                                            String[] ids = resultString[1].split(",");
                                                            for (String id : ids) {
                                                                arrayValue.add(Integer.parseInt(id.trim()));
                                                            }
                                                        }  catch (Exception ignored) {}
                                                    }  catch (Exception ignored) {}
                                                }
                                            }  catch (Exception ignored) {}
                                            break;
                                        case "all_in_one_hints_easy":
                                            result = PromoResult.EASY_HINTS;
                                            numberValue = Integer.parseInt(valueObject.toString());
                                            break;
                                        case "all_in_one_hints_smart":
                                            result = PromoResult.SMART_HINTS;
                                            numberValue = Integer.parseInt(valueObject.toString());
                                            break;
                                        case "all_in_one_lifetime_all":
                                            result = PromoResult.LIFE_TIME_ALL;
                                            numberValue = Integer.parseInt(valueObject.toString());
                                            break;
                                        case "all_in_one_lifetime_course":
                                            result = PromoResult.LIFE_TIME_COURSE;
                                            numberValue = Integer.parseInt(valueObject.toString());
                                            break;
                                        case "all_in_one_offer":
                                            result = PromoResult.OFFER;
                                            // An offer keeps the raw string, which showResult()
                                            // matches against its known offer keys.
                                            stringValue = valueObject.toString();
                                            break;
                                    }
                                }

                                // Reached whenever the commands map is non-null, even when no case
                                // matched, so an unknown command name shows the ANOTHER_ERROR
                                // message.
                                showResult(result, numberValue, stringValue, arrayValue);
                            } else {
                                parseError(apiResults);
                            }
                        } else {
                            parseError(apiResults);
                        }
                    } else {
                        showResult(PromoResult.ANOTHER_ERROR, 0, null, null);
                    }
                }
            });
    }

    /**
     * Maps the numeric "error.code" in the reply to a PromoResult and shows it. Codes 2, 4 and 429
     * have their own messages, and a missing error object, a missing code or any other code falls
     * back to ANOTHER_ERROR.
     */
    private PromoResult parseError(HashMap<String, Object> apiResults) {
        PromoResult result = PromoResult.ANOTHER_ERROR;
        try {
            if (apiResults.containsKey("error")) {
                HashMap<String, Object> errorObject = (HashMap<String, Object>) apiResults.get("error");
                Object resultCode = errorObject != null ? errorObject.get("code") : null;
                // A missing code becomes -1, which matches no case, so the result stays
                // ANOTHER_ERROR.
                int errorCode = resultCode != null ? Integer.parseInt(resultCode.toString()) : -1;
                switch (errorCode) {
                    // Invalid promocode
                    case 2:
                        result = PromoResult.INVALID;
                        break;
                    // Already used
                    case 4:
                        result = PromoResult.ALREADY_USED;
                        break;
                    // Too Many Requests
                    case 429:
                        result = PromoResult.MANY_REQUESTS;
                        break;
                }
            }

            // The result is shown from here, so callers don't need to pass the returned value to
            // showResult() themselves.
            showResult(result, 0, null, null);
        } catch (Exception ex) {
            new StringBuilder().append("Exception: ").append(ex.getMessage());
        }

        return result;
    }

    /**
     * Hides the promo dialog, then picks the message and side effects for the result. The value
     * argument carries months or hint counts, stringValue carries the offer key, and arrayValue
     * carries the course IDs for a custom subscription.
     */
    private void showResult(PromoResult result, int value, String stringValue, ArrayList<Integer> arrayValue) {

        // The dialog was already hidden in submit(). This call repeats the hide when the
        // asynchronous reply arrives, as long as the Activity is still alive.
        if(!((Activity) context).isFinishing()) {
            new DialogVisibilityHelper().setDialogVisible(false, dialog);
        }

        switch (result) {
            case ANOTHER_ERROR:
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_unexpected_error_code));
                break;
            case INVALID:
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_invalid_code));
                break;
            case EASY_HINTS:
                // The hint count is passed as a format argument of the result string. Example:
                // value 5 fills the placeholder with "5".
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_easy, String.valueOf(value)));
                break;
            case ALREADY_USED:
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_already_used_code));
                break;
            case LIFE_TIME_ALL:
                // Lifetime-for-all only posts an ActionEvent and does not call reloadUserState(),
                // unlike the subscription results.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));

                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_life_all));
                break;
            case MANY_REQUESTS:
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_many_equests_code));
                break;
            case SMART_HINTS:
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_smart, String.valueOf(value)));
                break;
            case LIFE_TIME_COURSE:

                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));

                // The course-specific lifetime message names the currently selected course, looked
                // up from the same ID that was sent as course_id.
                int currentLanguageId = AppUtils.getLanguageId2(context);
                String currentLanguageTitle = AppUtils.getLanguageTitle(context, currentLanguageId);
                new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_life_course, currentLanguageTitle));
                break;
            case SUBSCRIBE_ALL:
                ((MainActivity) context).reloadUserState();

                // Exactly 1 month picks the singular string. Any other value, including 0, picks
                // the plural string with the count filled in.
                if(value == 1) {
                    new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_all_one_month));
                } else {
                    new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_all_months, String.valueOf(value)));
                }

                // CourseEvent(1) and the ActionEvent go out on the default EventBus after the
                // dialog is shown, so subscribers react while the dialog is open.
                org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(1));
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                break;
            case SUBSCRIBE_CURRENT:
                ((MainActivity) context).reloadUserState();

                if(value == 1) {
                    new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_current_one_month));
                } else {
                    new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_current_months, String.valueOf(value)));
                }

                org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(1));
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                break;
            case SUBSCRIBE_CUSTOM:
                // A null or empty list, from a malformed custom value, returns without showing any
                // dialog. The promo dialog has already been hidden above, so the user sees nothing
                // further.
                if(arrayValue == null || arrayValue.isEmpty()) {
                    return;
                }

                // Only when the current course appears among the granted IDs does this branch
                // reload the user state and post the refresh events.
                int courseId = AppUtils.getLanguageId2(context);

                String currentStringValue = "";
                for(int i = 0; i < arrayValue.size(); i++) {
                    int idForTitle = arrayValue.get(i);

                    // The check runs once per list entry, so a course ID that appears twice
                    // reloads and posts twice.
                    if(idForTitle == courseId) {
                        ((MainActivity) context).reloadUserState();

                        org.greenrobot.eventbus.EventBus.getDefault().post(new CourseEvent(1));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                    }

                    // Builds a comma-separated list of course titles. Example: IDs [3, 7] become
                    // "<title 3>, <title 7>", with no separator before the first entry.
                    if(i > 0) {
                        currentStringValue += ", ";
                    }

                    currentStringValue += AppUtils.getLanguageTitle(context, idForTitle);
                }

                if(value == 1) {
                    // The message gets the number of courses, the joined titles and, in the plural
                    // form, the month count. Example: [3, 7] with 6 months passes "2", the titles
                    // and "6".
                    new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_custom_one_month, String.valueOf(arrayValue.size()), currentStringValue));
                } else {
                    new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_success_title), context.getString(R.string.promo_code_result_subscription_custom_months, String.valueOf(arrayValue.size()), currentStringValue, String.valueOf(value)));
                }
                break;
            case OFFER:
            {
                // processed records that the offer key was recognized. productId records that an
                // offer is actually available. Both must be set for the success path, and either
                // missing leads to the unavailable message.
                boolean processed = false;
                String productId = null;
                if(stringValue != null) {
                    switch (stringValue) {
                        case "offer6month-50":
                            processed = true;


                             // The subscription offers are granted only if no purchase of that
                             // discounted product is recorded locally. Otherwise productId stays
                             // null and the unavailable message is shown.
                             boolean valueAvailable = AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.6month.50off");
                             if(valueAvailable) {
                                productId = "com.fel.all.subscription.6month.50off";

                                 ArrayList<String> packIdsData = new ArrayList<>();
                                 packIdsData.add("com.fel.all.subscription.6month");
                                 packIdsData.add("com.fel.all.subscription.6month.50off");
                                 // The IDs are requested base first and discounted second. Index 0
                                 // is then read as the base and index 1 as the offer, and at least
                                 // two records are needed before the discount is computed.
                                 ArrayList<BillingProduct> dealsProducts = SubscriptionManager.getInstance(context).getRecordsByIds(packIdsData);
                                 if (dealsProducts != null && dealsProducts.size() >= 2) {
                                     SkuDetails offerSkuDetails = dealsProducts.get(1).getSkuDetails();
                                     SkuDetails offerBaseSkuDetails = dealsProducts.get(0).getSkuDetails();
                                     // The subscription offers compute the discount with
                                     // getDiscountFromPrices, which also takes the context. The
                                     // lifetime offers below use getDiscountPercent instead.
                                     int offerPercents = AppUtils.getDiscountFromPrices(context, offerBaseSkuDetails, offerSkuDetails);
                                     // Stores the offer with the network time, the product ID and
                                     // the discount percent, then posts an ActionEvent so
                                     // listeners can pick up the stored offer.
                                     AppPreferences.setDeepLinkOffer(context, AppUtils.getNetworkTime(), "com.fel.all.subscription.6month.50off", offerPercents);
                                     org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                                 }

                             }
                        break;
                        case "offer_lifetime-30":
                            processed = true;

                            // The lifetime offers set productId without checking for a recorded
                            // purchase, so they always reach the success dialog.
                            productId = "com.fel.premium.lifetime.30off";

                            ArrayList<String> packIdsData = new ArrayList<>();
                            packIdsData.add("com.fel.premium.lifetime");
                            packIdsData.add("com.fel.premium.lifetime.30off");
                            ArrayList<BillingProduct> dealsProducts = SubscriptionManager.getInstance(context).getRecordsByIds(packIdsData);
                            // If the product records are missing or fewer than two, no offer is
                            // stored and no event is posted. productId is still set, so the
                            // success dialog and the later product popup still appear.
                            if (dealsProducts != null && dealsProducts.size() >= 2) {
                                SkuDetails offerSkuDetails = dealsProducts.get(1).getSkuDetails();
                                SkuDetails offerBaseSkuDetails = dealsProducts.get(0).getSkuDetails();
                                int offerPercents = AppUtils.getDiscountPercent(offerBaseSkuDetails, offerSkuDetails);
                                AppPreferences.setDeepLinkOffer(context, AppUtils.getNetworkTime(), "com.fel.premium.lifetime.30off", offerPercents);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                            }
                            break;
                        case "offer_lifetime-50":
                            processed = true;

                            productId = "com.fel.premium.lifetime.50off";

                            ArrayList<String> packIdsData2 = new ArrayList<>();
                            packIdsData2.add("com.fel.premium.lifetime");
                            packIdsData2.add("com.fel.premium.lifetime.50off");
                            ArrayList<BillingProduct> dealsProducts2 = SubscriptionManager.getInstance(context).getRecordsByIds(packIdsData2);
                            if (dealsProducts2 != null && dealsProducts2.size() >= 2) {
                                SkuDetails offerSkuDetails = dealsProducts2.get(1).getSkuDetails();
                                SkuDetails offerBaseSkuDetails = dealsProducts2.get(0).getSkuDetails();
                                int offerPercents = AppUtils.getDiscountPercent(offerBaseSkuDetails, offerSkuDetails);
                                AppPreferences.setDeepLinkOffer(context, AppUtils.getNetworkTime(), "com.fel.premium.lifetime.50off", offerPercents);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                            }
                            break;
                        case "offer-30":
                            processed = true;

                            // Same gate as the six-month offer: an already recorded purchase of
                            // this discounted product leaves productId null.
                            if (AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.12month.30off")) {
                                productId = "com.fel.all.subscription.12month.30off";

                                ArrayList<String> packIdsData3 = new ArrayList<>();
                                // The 12-month offers compare against the no-trial 12-month base
                                // product, which sits at index 0 for the discount calculation.
                                packIdsData3.add("com.fel.all.subscription.12month.notrial");
                                packIdsData3.add("com.fel.all.subscription.12month.30off");
                                ArrayList<BillingProduct> dealsProducts3 = SubscriptionManager.getInstance(context).getRecordsByIds(packIdsData3);
                                if (dealsProducts3 != null && dealsProducts3.size() >= 2) {
                                    SkuDetails offerSkuDetails = dealsProducts3.get(1).getSkuDetails();
                                    SkuDetails offerBaseSkuDetails = dealsProducts3.get(0).getSkuDetails();
                                    int offerPercents = AppUtils.getDiscountFromPrices(context, offerBaseSkuDetails, offerSkuDetails);
                                    AppPreferences.setDeepLinkOffer(context, AppUtils.getNetworkTime(), "com.fel.all.subscription.12month.30off", offerPercents);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                                }
                            }
                            break;
                        case "offer-50":
                            processed = true;

                            if (AppPreferences.isPurchaseNotRecorded(context, "com.fel.all.subscription.12month.50off")) {
                                productId = "com.fel.all.subscription.12month.50off";

                                ArrayList<String> packIdsData4 = new ArrayList<>();
                                packIdsData4.add("com.fel.all.subscription.12month.notrial");
                                packIdsData4.add("com.fel.all.subscription.12month.50off");
                                ArrayList<BillingProduct> dealsProducts4 = SubscriptionManager.getInstance(context).getRecordsByIds(packIdsData4);
                                if (dealsProducts4 != null && dealsProducts4.size() >= 2) {
                                    SkuDetails offerSkuDetails = dealsProducts4.get(1).getSkuDetails();
                                    SkuDetails offerBaseSkuDetails = dealsProducts4.get(0).getSkuDetails();
                                    int offerPercents = AppUtils.getDiscountFromPrices(context, offerBaseSkuDetails, offerSkuDetails);
                                    AppPreferences.setDeepLinkOffer(context, AppUtils.getNetworkTime(), "com.fel.all.subscription.12month.50off", offerPercents);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(ActionEvent.CourseEventType.intValue()));
                                }
                            }
                            break;
                    }
                    // Recognized and available offers show a confirmation. When the user dismisses
                    // it, the offer products load into R.id.popup_menu_container with the chosen
                    // product highlighted.
                    if(processed && productId != null) {
                        // Copied into a final local so the anonymous dismiss listener can capture
                        // it.
                        final String finalProductId = productId;
                        InfoDialog infoDialog = new InfoDialog();
                        infoDialog.showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_offer_activated));
                        infoDialog.setListener(new InfoDialog.DismissListener() {
                            @Override
                            public void onDismiss() {
                                // The context must be a BaseSignInActivity here. Showing the
                                // products is deferred to dismissal, so the purchase UI opens only
                                // after the confirmation closes.
                                new OfferController(context).loadAndShowProducts((BaseSignInActivity) context, R.id.popup_menu_container, finalProductId);
                            }
                        });
                    } else {
                        // Covers both an unknown offer key and a known offer whose purchase is
                        // already recorded.
                        new InfoDialog().showInfo(context, context.getString(R.string.promo_code_result_offer_unv_title), context.getString(R.string.promo_code_result_offer_unavailable));
                    }
                } else {
                    // A null offer string from the server is reported as an invalid code, not as
                    // an unavailable offer.
                    new InfoDialog().showInfo(context, context.getString(R.string.dialog_promo_code_title), context.getString(R.string.promo_code_result_invalid_code));
                }
            }
                break;
        }
    }

    /**
     * INVALID, ALREADY_USED and MANY_REQUESTS come only from parseError's error codes, and
     * ANOTHER_ERROR is the fallback for everything unmatched. The remaining values come from the
     * command names parsed in activateCode().
     */
    public enum PromoResult {
        INVALID,
        ALREADY_USED,
        MANY_REQUESTS,
        ANOTHER_ERROR,
        SUBSCRIBE_ALL,
        SUBSCRIBE_CURRENT,
        SUBSCRIBE_CUSTOM,
        EASY_HINTS,
        SMART_HINTS,
        LIFE_TIME_ALL,
        LIFE_TIME_COURSE,
        OFFER
    }
}

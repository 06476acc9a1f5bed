/*
 * Builds the rows of a store screen in a RecyclerView. Each Question item becomes one of two
 * cards. Items of type 1 or 5 become a pack card with a one-language/all-language switch, plan
 * rows, an in-app offer and footer rows. Every other item becomes a course status card built from
 * its header Lesson. onBindViewHolder routes each item, and bindLanguagePack sizes the switch and
 * calls bindPremiumCard, which fills the holder's plans and offer containers and uses
 * bindInAppOffer for the one-time purchase row. The chosen pack lives in cachedPlanState and is
 * written to AppPreferences when the switch is tapped; buy and subscribe taps go to the
 * StoreListener, while manage and link taps open a URL or an InfoDialog.
 */
package app.store;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.dialog.InfoDialog;
import app.holder.StoreViewHolder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.model.BillingProduct;
import app.model.Checkpoint;
import app.model4.CatalogNode;
import app.notifications.OfferController;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import app.util.CountdownTimer;
import app.util.CourseColorProvider;
import app.util.ZendeskHelper;

import nps.model.Lesson;
import nps.model.Question;
import nps.model.Word;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Keeps no per-row state of its own apart from cachedPlanState; every bind rebuilds its views from
 * the Question at that position, and several steps record the branch taken as Crashlytics custom
 * keys.
 */
public class StoreAdapter extends RecyclerView.Adapter<StoreViewHolder> {
    /**
     * Asked for the store layout mode on each bind, which decides whether the in-app offer row is
     * placed in the offer container or appended to the plans container.
     */
    public final ConfigFactory layoutHelper;
    /**
     * Both inflaters come from the same context; this one inflates the child rows added into
     * holder containers, the other the holder root views.
     */
    public final LayoutInflater subInflater;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Kept by reference to the list passed in, so changes the caller makes to that list are seen
     * here; updateItem replaces entries in place.
     */
    public final ArrayList<Question> items;
    /**
     * Current language id read once at construction; it keys the one-language billing product and
     * the purchase checks for the footer rows.
     */
    public final int selectedType;
    /**
     * Pack shown on the card, 1 for one language and 2 for all languages, seeded from the stored
     * switch position; a value of -1 lets resolveCachedState derive it from the purchases on the
     * first pack bind.
     */
    public int cachedPlanState;
    public StoreListener listener;
    /**
     * The language id and switch position are read once here, so an adapter created before those
     * preferences change keeps the old values.
     */
    public StoreAdapter(Context context, ArrayList<Question> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.layoutHelper = new ConfigFactory();
        this.subInflater = LayoutInflater.from(context);
        this.selectedType = app.util.AppUtils.getCurrentLanguageId(context);
        this.cachedPlanState = AppPreferences.getStoreSwitchPosition(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so onCreateViewHolder receives
        // the position as viewType and uses it to look up the item; holders are pooled by view
        // type, which here means by position.
        return position;
    }

    /**
     * Animates a child's weight over 450 ms starting from the other end of the 0 to 1 range: a
     * target of 1 runs from 0 to 1, and any other target, such as 0, starts from 1. The view's
     * layout params must be LinearLayout.LayoutParams or the cast in the listener throws.
     */
    public final void animateWeight(final LinearLayout view, float targetWeight) {
        ValueAnimator animator = ValueAnimator.ofFloat(
                targetWeight == 1f ? 0f : 1f,
                targetWeight);
        animator.setDuration(450);
        animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        // Each frame writes the new weight back through setLayoutParams, which requests a new
        // layout pass; changing lp alone does not.
        animator.addUpdateListener(animation -> {
            float weight = (Float) animation.getAnimatedValue();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.weight = weight;
            view.setLayoutParams(lp);
        });
        animator.start();
    }


    /**
     * Replaces any earlier listener; until one is set, taps that would reach a purchase or
     * subscribe callback do nothing.
     */
    public void setListener(StoreListener listener) {
        this.listener = listener;
    }

    /**
     * Positions at or past the end are ignored, while a negative position reaches ArrayList.set
     * and throws; only the one changed row is rebound through notifyItemChanged.
     */
    public void updateItem(Question item, int position) {
        if (items != null && position < items.size()) {
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    /**
     * Groups thousands with a space using a fresh symbol set on each call, so 1234567 is shown as
     * 1 234 567 and 950 stays 950; the pattern has no fraction digits, so only the grouping symbol
     * matters.
     */
    public final String formatNumber(int number) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        DecimalFormat formatter = new DecimalFormat("#,###", symbols);
        return formatter.format(number);
    }

    // 0 lets the user switch between both packs; 1 or 2 fixes the card to a single pack.
    public final int getCardType(Question question) {
        if (question != null) {
            // The switch is only considered while all-language plans exist with at least one
            // product and the all-language pack is neither bought nor subscribed; otherwise the
            // method goes straight to 2.
            if (question.getAllLanguagesPlans() != null && question.getAllLanguagesPlans().getProducts() != null &&
                    !question.getAllLanguagesPlans().getProducts().isEmpty() &&
                    !question.getAllLanguagesPack().isPurchased() &&
                    !question.getAllLanguagesPlans().hasActiveSubscription()) {
                // Owning the one-language pack locks the card to that pack.
                if (question.getOneLanguagePack().isPurchased()) {
                    return 1;
                }

                // Returns 0 while subscription data is not loaded, when the one-language plans are
                // missing, or when a one-language subscription is active. When everything is
                // loaded and nothing is owned, none of these hold and the method falls through to
                // 2.
                if (!app.progress.SubscriptionManager.getInstance(context).isLoaded() ||
                        question.getOneLanguagePack().isPurchased() || question.getOneLanguagePlans() == null ||
                        question.getOneLanguagePlans().hasActiveSubscription()) {
                    return 0;
                }
            }
            // Reached when all-language access is already owned, when the all-language plans are
            // absent or empty, or when the checks above all fail.
            return 2;
        }
        return 0;
    }


    // Picks the pack shown first and remembers it.
    public final int resolveCachedState(Question question) {

        // Derivation happens only while the field is -1, so a stored switch position is kept as
        // is. Priority runs from the all-language pack or subscription (2), to the one-language
        // pack or subscription (1), to 2 when nothing is owned. Example: with only a one-language
        // subscription active the result is 1.
        if (cachedPlanState == -1 && question != null) {

            if (question.getAllLanguagesPack().isPurchased()) {
                cachedPlanState = 2;

            } else if (question.getAllLanguagesPlans() != null && question.getAllLanguagesPlans().hasActiveSubscription()) {

                cachedPlanState = 2;

            } else if (question.getOneLanguagePack().isPurchased()) {
                cachedPlanState = 1;

            } else if (question.getOneLanguagePlans() != null && question.getOneLanguagePlans().hasActiveSubscription()) {
                cachedPlanState = 1;

            } else {
                cachedPlanState = 2;
            }
        }

        // The derived value stays in the field for the adapter's lifetime but is not written to
        // preferences here; only the switch taps in bindLanguagePack store a position, and they
        // leave this field unchanged.
        return cachedPlanState;
    }

    /**
     * Sets the all-languages label, sizes the switch from getCardType and fills the plan area
     * through bindPremiumCard with the remembered pack.
     */
    public final void bindLanguagePack(final StoreViewHolder holder, final Question question) {
        TextView txt = holder.itemView.findViewById(R.id.allLanguagesTxt);
        if (txt != null) {
            // The count comes from the "courses" preference counter and is passed to the label
            // format as a string.
            txt.setText(context.getResources()
                    .getString(R.string.store_all_lang,
                            String.valueOf(AppPreferences.getCount(context, "courses"))));
        }

        // This pack is the one bound below even on a locked card, so a card locked to type 1 still
        // binds whatever value is stored or derived here.
        int cachedState = resolveCachedState(question);
        int cardType = getCardType(question);


        // A locked card collapses the sliding view to weight 0 and gives the static view weight 2.
        // The one-language button takes all of that space for type 1 and none for type 2. No tap
        // listeners are set in this branch.
        if (cardType != 0) {
            LinearLayout move = holder.itemView.findViewById(R.id.moveView);
            if (move != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) move.getLayoutParams();
                lp.weight = 0f;
                move.setLayoutParams(lp);
            }

            LinearLayout stat = holder.itemView.findViewById(R.id.staticView);
            if (stat != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) stat.getLayoutParams();
                lp.weight = 2f;
                stat.setLayoutParams(lp);
            }

            LinearLayout one = holder.itemView.findViewById(R.id.oneLanguageBtn);
            if (one != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) one.getLayoutParams();
                lp.weight = (cardType == 1) ? 2f : 0f;
                one.setLayoutParams(lp);
            }

        } else {

            // The slider starts at weight 1 for the all-language pack and 0 for the one-language
            // pack, the same ends the tap handlers animate toward; getMoveView must not return
            // null here.
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) holder.getMoveView().getLayoutParams();

            lp.weight = (cachedState == 1) ? 0f : 1f;
            holder.getMoveView().setLayoutParams(lp);

            // Each tap slides the indicator, rebinds the plan area with the fade-in and stores the
            // choice so the next adapter starts on it; cachedPlanState itself is not updated.
            new ClickHelper(holder.getOneLanguageButton(), true)
                    .setListener(v -> {

                        animateWeight(holder.getMoveView(), 0f);
                        bindPremiumCard(holder, question, 1, true);
                        AppPreferences.setStoreSwitchPosition(context, 1);

                        return false;
                    });

            new ClickHelper(holder.getAllLanguagesButton(), true)
                    .setListener(v -> {

                        animateWeight(holder.getMoveView(), 1f);
                        bindPremiumCard(holder, question, 2, true);
                        AppPreferences.setStoreSwitchPosition(context, 2);

                        return false;
                    });
        }
        // The first binding runs without animation; the switch taps later rebind the same holder
        // with isAnimated set.
        bindPremiumCard(holder, question, cachedState, false);

        // Records the card type, the pack, whether one-language plans are missing and whether an
        // all-language subscription is active. question must be non-null by this point, because it
        // is dereferenced here.
        FirebaseCrashlytics.getInstance().setCustomKey("mvrkenrlkerv", cardType + " " +
                cachedState + " " +
                (question.getOneLanguagePlans() == null) + " " +
                (question.getAllLanguagesPlans() != null && question.getAllLanguagesPlans().hasActiveSubscription()));
    }

    @Override
    public void onBindViewHolder(@NonNull final StoreViewHolder holder, final int position) {
        // Reads the holder's adapter position rather than the position argument.
        final Question question = items.get(holder.getAdapterPosition());
        // Types 1 and 5 get the pack card; every other type gets a course status card built from
        // the header Lesson.
        if (question.getType() == 1 || question.getType() == 5) {
            FirebaseCrashlytics.getInstance().setCustomKey("voevnroevmre", "position: " + holder.getAdapterPosition() + " " + question.getType() + " ");
            bindLanguagePack(holder, question);
        } else {
            // The header must be non-null for types other than 1 and 5, because its state is read
            // for the crash key before binding.
            FirebaseCrashlytics.getInstance().setCustomKey("voevnroevmre", "position: " + holder.getAdapterPosition() + " " + question.getType() + " " + question.getHeader().getState() + " ");
            bindSubscriptionStatus(holder, question.getHeader());
        }
    }

    @NonNull
    @Override
    public StoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewHolder = null;
        // viewType is the adapter position (see getItemViewType), so the real item type is fetched
        // from the list.
        int actualViewType = items.get(viewType).getType();
        FirebaseCrashlytics.getInstance().setCustomKey("voevnroevmre", "onCreateViewHolder viewType: " + actualViewType);
        // Types 2 and 3 use the free layout, and 4 and 7 a promo layout with the pack switcher
        // hidden. Every other type, including the pack types 1 and 5, uses the premium pack layout
        // with the switcher shown; the holder always keeps the item type.
        switch (actualViewType) {
            case 2:
            case 3:
                viewHolder = inflater.inflate(R.layout.more_store_item_free_type, parent, false);
                return new StoreViewHolder(viewHolder, actualViewType);

            case 4:
            case 7:
                viewHolder = inflater.inflate(R.layout.more_store_item_subscribed_promo_all, parent, false);
                RelativeLayout switcherContainer = viewHolder.findViewById(R.id.switcherContainer);
                if (switcherContainer != null) {
                    switcherContainer.setVisibility(View.GONE);
                }
                return new StoreViewHolder(viewHolder, actualViewType);
            default:
                viewHolder = inflater.inflate(R.layout.more_store_item_premium_pack, parent, false);
                RelativeLayout switcherContainerDefault = viewHolder.findViewById(R.id.switcherContainer);
                if (switcherContainerDefault != null) {
                    switcherContainerDefault.setVisibility(View.VISIBLE);
                }
                return new StoreViewHolder(viewHolder, actualViewType);

        }
    }

    /**
     * Shown when a subscription cannot be opened for management from here: a fixed title and
     * message in an InfoDialog.
     */
    public final void showManageDialog() {
        InfoDialog info = new InfoDialog();
        info.show(context, context.getString(R.string.dialog_store_manage_title), context.getString(R.string.dialog_store_manage_message));
    }

    /**
     * Builds the store's subscriptions URL from productId and this app's package name. If no
     * activity handles the view intent, the manage dialog is shown instead.
     */
    public final void openSubscriptionManagement(String productId) {
        String url = "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getApplicationContext().getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showManageDialog();
        }
    }

    /**
     * Opens a fixed web page through a view intent; it is used for products whose SKU is "3" and
     * for the card shown when no plans are available.
     */
    public final void openWebsite() {
        String url = "https://app.studyhub.example/";
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // A device with no browser just ignores the tap.
        }
    }

    /**
     * Decides what a plan's buy tap does. A product with a non-zero status, an expiry still in the
     * future and no purchase token gets the manage dialog; everything else, including any status-0
     * product, goes to onSubscribe. Example: status 1 expiring tomorrow with a null token shows
     * the dialog; the same product with a token goes to the listener.
     */
    public final void handleItemClick(final ArrayList<BillingProduct> products, BillingProduct billingProduct) {
        if (billingProduct.getStatus() != 0 &&
                billingProduct.getExpiryTime() > AppUtils.getCurrentTime() && billingProduct.getPurchaseToken() == null) {
            showManageDialog();
        } else if (listener != null) {
            listener.onSubscribe(billingProduct);
        }
    }


    /**
     * Fills a course status card from a header Lesson. Header types 4 and 7 only set labels and
     * the until date, and type 3 shows a promo. Other types pick a layout by the lesson's state 5,
     * 6 or 7.
     */
    public final void bindSubscriptionStatus(final StoreViewHolder holder, final Lesson lesson) {
        if (holder == null || lesson == null) return;
        View customView = null;

        FirebaseCrashlytics.getInstance().setCustomKey("vnfoknrelrvev", lesson.getHeaderType() + " " + lesson.getState() + " " + lesson.getUntilDate());

        // Types 4 and 7 need no course colors; the until date goes straight into the holder's date
        // text.
        if (lesson.getHeaderType() == 4 || lesson.getHeaderType() == 7) {
            AppUtils.updateStoreLabels(context, holder.itemView, false, false,
                    5, true, false);
            holder.getDateText().setText(String.valueOf(lesson.getUntilDate()));
        } else {
            // Colors are looked up by course code; a null result leaves everything after the crash
            // key unbound.
            final CourseColorProvider.CourseColors colors = new CourseColorProvider().getColors(lesson.getCourseCode());
            if (colors != null) {

                if (lesson.getHeaderType() == 3) {
                    AppUtils.updateStoreLabels(context, holder.itemView, false, false,
                            5, true, true);
                    customView = subInflater.inflate(R.layout.more_store_item_subscribed_promo,
                            null, false);

                    // Clearing before adding keeps a single child in the container when the same
                    // holder is bound again.
                    holder.getSubscribedContainer().removeAllViewsInLayout();
                    holder.getSubscribedContainer().addView(customView);

                    TextView untilTxt = customView.findViewById(R.id.until_txt);
                    untilTxt.setText(String.valueOf(lesson.getUntilDate()));
                } else {
                    // Only states 5, 6 and 7 inflate a layout. For any other state customView
                    // stays null, the container keeps its previous content, and neither the
                    // subscribe hook nor the shared styling below runs.
                    switch (lesson.getState()) {
                        case 5:
                            customView = subInflater.inflate(R.layout.more_store_item_unsubscribed, null, false);
                            holder.getSubscribedContainer().removeAllViewsInLayout();
                            holder.getSubscribedContainer().addView(customView);

                            TextView descrTxt = customView.findViewById(R.id.description_txt);
                            TextView flowerTxt = customView.findViewById(R.id.flower_per_month_txt);
                            TextView perMonthTxt = customView.findViewById(R.id.per_month_txt);

                            LinearLayout trImg = customView.findViewById(R.id.subscribe_triangle);

                            descrTxt.setText(lesson.getDescription());
                            flowerTxt.setText(formatNumber(lesson.getFlowerCount()));
                            // The per-month suffix is a slash followed by the singular month
                            // string.
                            perMonthTxt.setText("/" + context.getResources().getString(R.string.month_text_singular));

                            trImg.setBackgroundColor(Color.parseColor(colors.getFirstColor()));
                            break;
                        case 6:
                            customView = subInflater.inflate(R.layout.more_store_item_subscribed, null, false);
                            holder.getSubscribedContainer().removeAllViewsInLayout();
                            holder.getSubscribedContainer().addView(customView);

                            TextView renewTxt = customView.findViewById(R.id.renew_date_txt);

                            LinearLayout trImg1 = customView.findViewById(R.id.subscribe_triangle);

                            renewTxt.setText(String.valueOf(lesson.getUntilDate()));
                            trImg1.setBackgroundColor(Color.parseColor(colors.getFirstColor()));
                            break;
                        case 7:
                            customView = subInflater.inflate(R.layout.more_store_item_subscribed_no_flowers, null, false);
                            holder.getSubscribedContainer().removeAllViewsInLayout();
                            holder.getSubscribedContainer().addView(customView);

                            TextView flowerTxt1 = customView.findViewById(R.id.flower_per_month_txt);
                            TextView untilTxt = customView.findViewById(R.id.until_txt);
                            TextView perMonthTxt2 = customView.findViewById(R.id.per_month_txt);
                            LinearLayout trImg2 = customView.findViewById(R.id.subscribe_triangle);

                            flowerTxt1.setText(formatNumber(lesson.getFlowerCount()));
                            untilTxt.setText(String.valueOf(lesson.getUntilDate()));
                            perMonthTxt2.setText("/" + context.getResources().getString(R.string.month_text_singular));

                            trImg2.setBackgroundColor(Color.parseColor(colors.getFirstColor()));

                            String text = context.getResources().getString(R.string.store_courses_until);
                            // A localized label longer than 15 characters switches the expiry row
                            // to vertical orientation; shorter labels leave the inflated
                            // orientation as it is.
                            if (text.length() > 15) {
                                LinearLayout expireContainer = customView.findViewById(R.id.expireContainer);
                                if (expireContainer != null) {
                                    expireContainer.setOrientation(LinearLayout.VERTICAL);
                                }
                            }

                            break;
                    }

                    // Only the state layouts get the subscribe hook, not the type-3 promo. The
                    // position sent is read when the button is tapped, so it follows the holder if
                    // rows shift.
                    if (customView != null) {
                        LinearLayout subscribeBtn = customView.findViewById(R.id.subscribe_btn);
                        if (subscribeBtn != null) {
                            new ClickHelper(subscribeBtn, true).setListener(v -> {
                                if (listener != null) {
                                    listener.onLessonSubscribe(holder.getAdapterPosition(), lesson);
                                }
                                return false;
                            });
                        }
                    }
                }

                if (customView != null) {
                    // Drawables are found by name from the course code; for a code xx the lookups
                    // are flag_xx and course_xx.
                    final int flagImage = AppUtils.getDrawableId(context, "flag_" + lesson.getCourseCode());
                    final int languageImage = AppUtils.getDrawableId(context, "course_" + lesson.getCourseCode());

                    ImageView topBg = customView.findViewById(R.id.course_bg_top);
                    ImageView bottomBg = customView.findViewById(R.id.course_bg_bottom);
                    ImageView flagImg = customView.findViewById(R.id.flag_img);
                    TextView title = customView.findViewById(R.id.language_title_txt);
                    ImageView subLanguageImage = customView.findViewById(R.id.subscripe_laguage_image);

                    // The top and bottom backgrounds use the course's first and second colors;
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse.
                    topBg.setBackgroundColor(Color.parseColor(colors.getFirstColor()));
                    bottomBg.setBackgroundColor(Color.parseColor(colors.getSecondColor()));
                    flagImg.setImageResource(flagImage);
                    title.setText(lesson.getTitle());
                    subLanguageImage.setImageResource(languageImage);
                }
            }
        }
    }


    /**
     * Adds a one-time purchase row for a pack node and adds nothing when the node or its
     * SkuDetails is null. The discounted variant is possible only for item 2, the all-language
     * pack, and only while OfferController reports the current offer active.
     */
    public final void bindInAppOffer(StoreViewHolder holder, final CatalogNode node, int item) {
        if (node != null && node.getSkuDetails() != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("oenrvjkenvr", node.getId() + " " + layoutHelper.getStoreLayout(context));
            boolean inAppOfferEnabled = (item == 2 &&
                    new OfferController(context).isCurrentOfferActive());

            // STORE_LF_TOP puts the row in the offer container; any other mode appends it to the
            // plans container, which bindPremiumCard cleared earlier in the same bind.
            LinearLayout container =
                    (layoutHelper.getStoreLayout(context) == ConfigFactory.LayoutMode.STORE_LF_TOP)
                            ? holder.getOfferContainer()
                            : holder.getPlansContainer();
            // The offer container is cleared even when the row goes to the plans container, so a
            // row left from an earlier top-mode bind is removed.
            if (holder.getOfferContainer() != null) {
                holder.getOfferContainer().removeAllViewsInLayout();
            }
            if (container != null) {
                container.setVisibility(View.VISIBLE);
                // The layout is chosen by inAppOfferEnabled alone; if no offer node is found
                // below, the offer layout is still filled through the plain-price branch.
                View offerView = subInflater.inflate(inAppOfferEnabled ? R.layout.more_store_item_premium_pack_type_in_app_offer : R.layout.more_store_item_premium_pack_type_in_app, null, false);
                container.addView(offerView);
                offerView.setVisibility(View.VISIBLE);

                TextView priceTxtView = offerView.findViewById(R.id.priceTxt);

                final LinearLayout purchaseBtn = offerView.findViewById(R.id.purchase_btn);

                // The saved offer SKU picks the offer node. One fixed SKU selects the lifetime
                // offer and any other non-null SKU the general offer. With no saved SKU, cat stays
                // null.
                String skuSaved = new OfferController(context).getOfferSku();
                CatalogNode cat = null;
                if (skuSaved != null) {
                    if (skuSaved.equalsIgnoreCase("com.fel.premium.lifetime.30off"))
                        cat = node.getLifetimeOffer();
                    else
                        cat = node.getOffer();
                }

                if (inAppOfferEnabled && cat != null) {
                    TextView offerBestSeller = offerView.findViewById(R.id.bestseller_discount);
                    // Example: an offer at 29.99 against a base price of 59.99 gives 29.99 / 59.99
                    // * 100 = 49.99. Divided by 5 that is 9.998, rounded to 10, times 5 is 50, so
                    // 100 - 50 = 50 is shown as 50%. Any exception, such as missing SkuDetails on
                    // the offer, leaves -1 and the discount text is not set.
                    int discountCash = -1;
                    try {
                        // Discount percentage, rounded to the nearest 5.
                        int discountPercent = 100 - (int) (Math.round(((float) cat.getSkuDetails().getPriceAmountMicros() / 1000000) /
                                ((float) node.getSkuDetails().getPriceAmountMicros() / 1000000) * 100f / 5) * 5);
                        discountCash = discountPercent;
                    } catch (Exception ex) {
                    }

                    if (discountCash != -1 && offerBestSeller != null) {
                        offerBestSeller.setText(context.getResources().getString(R.string.store_courses_bestseller_discount, discountCash + "%"));
                    }

                    final TextView priceOfferTxtView = offerView.findViewById(R.id.offerPriceTxt);

                    if (priceOfferTxtView != null) {
                        priceOfferTxtView.setText(cat.getSkuDetails().getPrice());
                    }

                    if (priceTxtView != null) {

                        // The regular price is struck through over its full length, while the
                        // offer price appears in its own text view.
                        SpannableString spannableString = new SpannableString(node.getSkuDetails().getPrice());
                        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        priceTxtView.setText(spannableString);

                        final boolean lifeTime = cat.isPurchased();
                        final String price = cat.getPrice();

                        final SkuDetails skuDetails = cat.getSkuDetails();

                        // The buy tap purchases the offer's SkuDetails captured at bind time; the
                        // button is wired only when the layout has a price text.
                        new ClickHelper(purchaseBtn, true).setListener(v -> {
                            if (listener != null) {
                                listener.onInAppPurchase(skuDetails);
                            }
                            return false;
                        });
                    }
                } else {
                    // Plain row: the regular price is shown and the tap buys the node's own
                    // SkuDetails, read when the button is tapped.
                    if (priceTxtView != null) {
                        priceTxtView.setText(node.getSkuDetails().getPrice());

                        new ClickHelper(purchaseBtn, true).setListener(v -> {
                            if (listener != null) {
                                listener.onInAppPurchase(node.getSkuDetails());
                            }
                            return false;
                        });
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the plan area for one pack. An item of 1 selects the one-language pack and any
     * other value the all-language pack. A bought pack shows a purchased view and, with an active
     * subscription, its renewal row. Otherwise the card lists plan rows from the Word's products,
     * places the in-app offer before or after them by layout mode, adds restore and legal footer
     * rows, and fades the container in when isAnimated is set.
     */
    public final void bindPremiumCard(StoreViewHolder holder, Question question, int item, boolean isAnimated) {
        if (holder == null || question == null) return;
        // cat must be non-null for the chosen pack; wd may be null and then no plan rows are
        // built.
        CatalogNode cat = (item == 1) ? question.getOneLanguagePack() : question.getAllLanguagesPack();
        Word wd = (item == 1) ? question.getOneLanguagePlans() : question.getAllLanguagesPlans();

        // active means the pack itself is bought; purchased means its plan set has an active
        // subscription.
        boolean active = cat.isPurchased();
        boolean purchased = (wd != null && wd.hasActiveSubscription());


        // The label style comes from the billing product keyed by the current language id for item
        // 1 and by 0 otherwise; the manager must return a product for that key.
        BillingProduct upgradePackId = SubscriptionManager.getInstance(context).getProduct((item == 1) ? selectedType : 0);

        AppUtils.updateStoreLabels(context, holder.itemView, active, purchased, upgradePackId.getStyle(), false, (item == 1));

        FirebaseCrashlytics.getInstance().setCustomKey("orneoirneorvke", "type: " + item + ", " + ((cat.isPurchased()) ? "lifeTime: " + cat.getPurchaseTime() + ", " : "") + active + ", " + purchased);

        // Signed-in users who own all-language access by pack or subscription get the help-article
        // link to a fixed article id; this code only ever shows that container and never hides it.
        if (AppUtils.isSignedIn(context)) {

            if (question.getAllLanguagesPack().isPurchased() || (question.getAllLanguagesPlans() != null && question.getAllLanguagesPlans().hasActiveSubscription())) {
                final LinearLayout findOutContainer = holder.itemView.findViewById(R.id.findOutContainer);
                findOutContainer.setVisibility(View.VISIBLE);

                final LinearLayout findOutBtn = findOutContainer.findViewById(R.id.findOutBtn);

                new ClickHelper(findOutBtn, true).setListener(v -> {
                    new ZendeskHelper(context).openArticle(context, 360013566258L);
                    return false;
                });
            }
        }

        // Drops rows from the previous bind, including a bottom-mode offer row and the footer
        // rows, before anything is added.
        holder.getPlansContainer().removeAllViews();

        // With the pack bought, the offer container is hidden and no plan list, offer or footer is
        // added; isAnimated has no effect in this branch.
        if (active) {
            holder.getOfferContainer().setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(context);
            View purchasedView = inflater.inflate(R.layout.more_store_item_premium_pack_type_purchased, null, false);
            holder.getPlansContainer().addView(purchasedView);

            if (wd != null && wd.hasActiveSubscription()) {
                ArrayList<BillingProduct> products = wd.getProducts();
                if (products == null) return;
                // Only the first product with status 1 is shown, its expiry formatted as
                // day.month.year for the renewal date; a null product list returns early.
                for (BillingProduct billingProduct : products) {
                    if (billingProduct != null && billingProduct.getStatus() == 1) {
                        final String subscribeDate = AppUtils.formatDate(billingProduct.getExpiryTime(), "dd.MM.yyyy");
                        View customView = inflater.inflate(R.layout.more_store_item_premium_pack_type_9, null, false);
                        holder.getPlansContainer().addView(customView);

                        TextView monthTxt = customView.findViewById(R.id.pack_subscribed_months_txt);
                        TextView titleTxt = customView.findViewById(R.id.months_title_txt);
                        TextView renewDateTxt = customView.findViewById(R.id.renewal_date_txt);

                        monthTxt.setText(String.valueOf(billingProduct.getMonths()));
                        titleTxt.setText((billingProduct.getMonths() > 1) ? context.getResources().getString(R.string.month_text_plural) : context.getResources().getString(R.string.month_text_singular));
                        renewDateTxt.setText(subscribeDate);

                        break;
                    }
                }
            }

        } else {

            // In top mode the offer is bound before the plans, and in bottom mode after them
            // further down; any other mode shows no in-app offer.
            if (layoutHelper.getStoreLayout(context) == ConfigFactory.LayoutMode.STORE_LF_TOP) {
                bindInAppOffer(holder, cat, item);
            }

            View customView;

            FirebaseCrashlytics.getInstance().setCustomKey("oenrioefdsfve", SubscriptionManager.getInstance(context).getStatus() + "");
            // With a null wd no plan rows are added, but the fade and the footer rows below still
            // run.
            if (wd != null) {
                final ArrayList<BillingProduct> billingProducts = wd.getProducts();
                if (billingProducts != null && !billingProducts.isEmpty()) {
                    // The support line is priced from the first product's SkuDetails; without them
                    // its text is left untouched. The layout must contain supportTxt.
                    if (billingProducts.get(0).getSkuDetails() != null) {
                        TextView supportTxt = holder.itemView.findViewById(R.id.supportTxt);
                        if (!wd.hasActiveSubscription()) {

                            // Show statuses 2 and 4 build the support text from the discounted
                            // value, and other statuses use getPriceAmountMicros(). Both pass 12 as the month count.
                            if (wd.getShowStatus() == 2 ||
                                    wd.getShowStatus() == 4) {
                                String symbol = billingProducts.get(0).getSkuDetails().getPriceCurrencyCode();
                                String price = String.valueOf(AppUtils.getDiscountPriceMicros(context, billingProducts.get(0).getSkuDetails()));
                                supportTxt.setText(
                                        context.getResources()
                                                .getString(R.string.store_courses_unlock_support_levels,
                                                        AppUtils.formatMonthlyPrice(context, symbol, Long.parseLong(price), 12)));

                            } else {
                                String symbol = billingProducts.get(0).getSkuDetails().getPriceCurrencyCode();
                                long price = billingProducts.get(0).getSkuDetails().getPriceAmountMicros();
                                supportTxt.setText(
                                        context.getResources()
                                                .getString(R.string.store_courses_unlock_support_levels
                                                        , AppUtils.formatMonthlyPrice(context, symbol, price, 12)));

                            }

                            // Posts Checkpoint(7, 1) on the default EventBus only when the context
                            // is MainActivity; in any other context the tap does nothing.
                            new ClickHelper(supportTxt, true).setListener(v -> {
                                if (context instanceof MainActivity) {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new Checkpoint(7, 1));
                                }
                                return false;
                            });

                        } else {

                            supportTxt.setText(
                                    context.getResources()
                                            .getString(R.string.store_courses_unlock_support_levels_subs));
                        }
                    }

                    // Purchasable plans are listed until the first current or lapsed subscription, which ends the list.
                    BillingProduct lastProduct = null;
                    // Status 0, and status 1 past its expiry, are purchasable; status 1 still
                    // running shows the current plan, and any other status shows a problem row.
                    // Example: statuses 0, 0, active 1, 0 give two purchase rows and then the
                    // current row, and the loop stops before the last product.
                    for (int i = 0; i < billingProducts.size(); i++) {
                        BillingProduct bp = billingProducts.get(i);
                        FirebaseCrashlytics.getInstance().setCustomKey("rjkehnireref", bp.getSku() + " " + bp.getStatus());
                        if ((bp.getStatus() == 0) || (bp.getStatus() == 1 && bp.getExpiryTime() <= AppUtils.getCurrentTime())) {

                            // Only index 0 gets a highlighted layout, chosen by show status: 2, 4
                            // and all other values each have their own layout.
                            if (i == 0) {
                                if (wd.getShowStatus() == 2) {
                                    customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_4, null, false);
                                } else if (wd.getShowStatus() == 4) {
                                    customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_5, null, false);
                                } else {
                                    customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_1, null, false);
                                }

                                // Inserting at i is the same as appending, because every earlier
                                // iteration added exactly one row to the emptied container, and no
                                // offer row has been added to it yet.
                                holder.getPlansContainer().addView(customView, i);

                                LinearLayout bestSellerBg = customView.findViewById(R.id.bestseller_bg);
                                TextView bestSellerTitle = customView.findViewById(R.id.bestseller_title);
                                TextView bestSellerDiscount = customView.findViewById(R.id.bestseller_discount);
                                TextView monthsTxt = customView.findViewById(R.id.months_txt);
                                TextView monthsTitle = customView.findViewById(R.id.months_title_txt);
                                TextView fullCostTxt = customView.findViewById(R.id.price_total_txt);
                                TextView discountCostTxt = customView.findViewById(R.id.price_txt);
                                TextView perMonthTxt = customView.findViewById(R.id.per_month_txt);
                                TextView subscribeBtnTxt = customView.findViewById(R.id.subscribe_button_txt);
                                TextView bottomInfoTxt = customView.findViewById(R.id.bottom_info_txt);
                                final LinearLayout purchaseBtn = customView.findViewById(R.id.purchase_btn);

                                bestSellerTitle.setText(wd.getTitle());
                                bestSellerDiscount.setText(wd.getDiscountText());

                                monthsTxt.setText(String.valueOf(bp.getMonths()));
                                monthsTitle.setText((bp.getMonths() > 1) ? context.getResources().getString(R.string.month_text_plural) : context.getResources().getString(R.string.month_text_singular));
                                perMonthTxt.setText("/" + context.getResources().getString(R.string.month_text_singular));
                                // Button label: upgrade when a subscription is active, free trial
                                // for show status 3, subscribe otherwise.
                                subscribeBtnTxt.setText((wd.hasActiveSubscription() ? (context.getResources().getString(R.string.store_courses_upgrade_title)) : (wd.getShowStatus() == 3 ? context.getResources().getString(R.string.store_courses_free_trial_title) : context.getResources().getString(R.string.store_courses_subscribe_title))));

                                // Show statuses 1 and 3 spread the full price over the plan's
                                // months; 2 and 4 use the discounted price, and any other status
                                // sets no prices on this row.
                                if (wd.getShowStatus() == 1 || wd.getShowStatus() == 3) {

                                    String symbol = bp.getSkuDetails().getPriceCurrencyCode();
                                    long price = bp.getSkuDetails().getPriceAmountMicros();

                                    discountCostTxt.setText(AppUtils.formatMonthlyPrice(context, symbol, price, bp.getMonths()));
                                    bestSellerBg.setBackgroundColor(context.getResources().getColor(R.color.store_card_offer_bg_1_color));
                                    fullCostTxt.setText(bp.getSkuDetails().getPrice());
                                } else if (wd.getShowStatus() == 2) {

                                    String symbol = bp.getSkuDetails().getPriceCurrencyCode();
                                    long price = AppUtils.getDiscountPriceMicros(context, bp.getSkuDetails());


                                    FirebaseCrashlytics.getInstance().setCustomKey("euhruievr", symbol + " " + price + " " + bp.getMonths());

                                    discountCostTxt.setText(AppUtils.formatMonthlyPrice(context, symbol, price, bp.getMonths()));
                                    discountCostTxt.setTextColor(context.getResources().getColor(R.color.store_best_seller_top_bg_color));
                                    bestSellerBg.setBackgroundColor(context.getResources().getColor(R.color.store_best_seller_top_bg_color));

                                    // One fixed six-month SKU spreads both prices over 6 months in
                                    // its hint; every other SKU uses 12, whatever the product's
                                    // own month count.
                                    String hotOfferInfoText = (bp.getSku().equalsIgnoreCase("com.fel.all.subscription.6month.50off")) ?
                                            (context.getResources().getString(R.string.store_courses_6_months_hot_offer_bottom_info,
                                                    AppUtils.formatMonthlyPrice(context, billingProducts.get(i).getSkuDetails().getPriceCurrencyCode(), AppUtils.getDiscountPriceMicros(context, billingProducts.get(i).getSkuDetails()), 6),
                                                    AppUtils.formatMonthlyPrice(context, billingProducts.get(i).getSkuDetails().getPriceCurrencyCode(), billingProducts.get(i).getSkuDetails().getPriceAmountMicros(), 6))) :
                                            (context.getResources().getString(R.string.store_courses_hot_offer_bottom_info,
                                                    AppUtils.formatMonthlyPrice(context, billingProducts.get(i).getSkuDetails().getPriceCurrencyCode(), AppUtils.getDiscountPriceMicros(context, billingProducts.get(i).getSkuDetails()), 12),
                                                    AppUtils.formatMonthlyPrice(context, billingProducts.get(i).getSkuDetails().getPriceCurrencyCode(), billingProducts.get(i).getSkuDetails().getPriceAmountMicros(), 12)));
                                    bottomInfoTxt.setText(hotOfferInfoText);


                                    fullCostTxt.setText(AppUtils.getFullPriceText(context, bp.getSkuDetails()));


                                } else if (wd.getShowStatus() == 4) {

                                    String symbol = bp.getSkuDetails().getPriceCurrencyCode();
                                    long price = AppUtils.getDiscountPriceMicros(context, bp.getSkuDetails());
                                    discountCostTxt.setText(AppUtils.formatMonthlyPrice(context, symbol, price, bp.getMonths()));
                                    fullCostTxt.setText(AppUtils.getFullPriceText(context, bp.getSkuDetails()));

                                    TextViewCustom txtView = customView.findViewById(R.id.available_txt);

                                    // The countdown is anchored to the stored offer start time, so
                                    // rebinding does not restart it; when it finishes,
                                    // onOfferExpired is called.
                                    long time = AppPreferences.getOfferStartTime(context);

                                    // The offer stays available for one day.
                                    CountdownTimer timer = new CountdownTimer(context, txtView, time, time + 86400000L);
                                        timer.setListener(new CountdownTimer.TimerListener() {
                                            @Override
                                            public void onFinish() {
                                                if (listener != null) {
                                                    listener.onOfferExpired();
                                                }
                                            }
                                        });

                                    timer.start();
                                }

                                // The tap looks up the product at index i in wd's list at tap
                                // time, not the bp seen while binding; the size check only rules
                                // out an empty list.
                                final Word wordPurchase = wd;
                                final int iterator = i;
                                new ClickHelper(purchaseBtn, true).setListener(v -> {
                                    if (wordPurchase.getProducts().size() >= 1) {
                                        handleItemClick(billingProducts, wordPurchase.getProducts().get(iterator));
                                    }
                                    return false;
                                });

                            } else {
                                // Later purchasable rows use the plain layout, priced from the
                                // full amount over the plan's months.
                                customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_2, null, false);
                                holder.getPlansContainer().addView(customView, i);

                                TextView monthsTxt = customView.findViewById(R.id.months_txt);
                                TextView monthsTitle = customView.findViewById(R.id.months_title_txt);
                                TextView fullCostTxt = customView.findViewById(R.id.price_total_txt);
                                TextView discountCostTxt = customView.findViewById(R.id.price_txt);
                                TextView perMonthTxt = customView.findViewById(R.id.per_month_txt);
                                TextView subscribeBtnTxt = customView.findViewById(R.id.subscribe_button_txt);

                                final LinearLayout purchaseBtn = customView.findViewById(R.id.purchase_btn);

                                monthsTxt.setText(String.valueOf(bp.getMonths()));
                                monthsTitle.setText((bp.getMonths() > 1) ? context.getResources().getString(R.string.month_text_plural) : context.getResources().getString(R.string.month_text_singular));

                                discountCostTxt.setText(AppUtils.formatMonthlyPrice(context, bp.getSkuDetails().getPriceCurrencyCode(), bp.getSkuDetails().getPriceAmountMicros(), bp.getMonths()));
                                perMonthTxt.setText("/" + context.getResources().getString(R.string.month_text_singular));
                                fullCostTxt.setText(bp.getSkuDetails().getPrice());
                                subscribeBtnTxt.setText((wd.hasActiveSubscription() ? (context.getResources().getString(R.string.store_courses_upgrade_title)) : context.getResources().getString(R.string.store_courses_subscribe_title)));


                                final Word wordPurchase = wd;
                                final int iterator = i;
                                new ClickHelper(purchaseBtn, true).setListener(v -> {
                                    if (wordPurchase.getProducts().size() >= 1) {
                                        handleItemClick(billingProducts, wordPurchase.getProducts().get(iterator));
                                    }
                                    return false;
                                });
                            }
                        } else if (bp.getStatus() == 1) {

                            // A running status-1 subscription ends the list: it shows months and
                            // renewal date and becomes lastProduct for the manage row.
                            customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_3, null, false);
                            holder.getPlansContainer().addView(customView, i);

                            TextView monthsTxt = customView.findViewById(R.id.pack_subscribed_months_txt);
                            TextView monthsTitleTxt = customView.findViewById(R.id.months_title_txt);
                            TextView renewDateTxt = customView.findViewById(R.id.renewal_date_txt);

                            monthsTxt.setText(String.valueOf(bp.getMonths()));
                            monthsTitleTxt.setText((bp.getMonths() > 1) ? context.getResources().getString(R.string.month_text_plural) : context.getResources().getString(R.string.month_text_singular));

                            renewDateTxt.setText(AppUtils.formatDate(bp.getExpiryTime(), "dd.MM.yyyy"));
                            lastProduct = bp;
                            break;
                        } else {

                            // Any other status also ends the list. Status 2 gets its own layout
                            // and every other status a shared layout; an expiry time of 0 gives an
                            // empty date.
                            String subscribeDate = (bp.getExpiryTime() != 0) ? (AppUtils.formatDate(bp.getExpiryTime(), "dd.MM.yyyy")) : "";
                            if (bp.getStatus() == 2) {
                                customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_7, null, false);
                            } else {
                                customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_8, null, false);
                            }
                            holder.getPlansContainer().addView(customView, i);

                            LinearLayout messageContainer = customView.findViewById(R.id.messageContainer);
                            TextView btnTxt = customView.findViewById(R.id.subscribe_button_txt);
                            TextView msgTxt = customView.findViewById(R.id.messageWarningTxt);
                            TextView renewDateTxt = customView.findViewById(R.id.renewal_date_txt);
                            LinearLayout googlePlayBtn = customView.findViewById(R.id.goToGooglePlayBtn);


                            // 3 and 4 show a fix label and a problem message, 2 a resubscribe
                            // label, and 5 a paused state; other statuses keep the layout's own
                            // texts and date.
                            switch (bp.getStatus()) {
                                case 3:
                                case 4:
                                    btnTxt.setText(context.getResources().getString(R.string.store_courses_fix_subscribe_title));
                                    if (messageContainer != null) {
                                        messageContainer.setVisibility(View.VISIBLE);
                                    }
                                    if (msgTxt != null) {
                                        msgTxt.setText(AppUtils.getSubscriptionProblemMessage(context, bp.getStatus(), null));
                                    }
                                    renewDateTxt.setText(subscribeDate);

                                    break;
                                case 2:
                                    btnTxt.setText(context.getResources().getString(R.string.store_courses_resubscribe_title));
                                    renewDateTxt.setText(subscribeDate);
                                    break;
                                case 5:
                                    btnTxt.setText(context.getResources().getString(R.string.store_courses_subscribe_button_resume_text));
                                    if (messageContainer != null) {
                                        messageContainer.setVisibility(View.GONE);
                                    }
                                    // A resume time of 0 means the pause has not started, so the
                                    // expiry date is shown with the pause-start texts; otherwise
                                    // the resume date is shown with the pause-end texts.
                                    boolean pauseNotStarted = bp.getResumeTime() == 0;
                                    TextView subscribeStatusTxt = customView.findViewById(R.id.subscribeStatusTxt);
                                    if (subscribeStatusTxt != null) {
                                        subscribeStatusTxt.setText(context.getResources().getString((pauseNotStarted) ? R.string.store_courses_subscribe_title_pause_start_on : R.string.store_courses_subscribe_title_pause_end_on));
                                    }
                                    TextView expireOnTxt = customView.findViewById(R.id.expireOnTxt);
                                    if (expireOnTxt != null) {
                                        expireOnTxt.setText(context.getResources().getString((pauseNotStarted) ? R.string.store_courses_subscribe_message_pause_start_on : R.string.store_courses_subscribe_message_pause_end_on));
                                    }
                                    btnTxt.setText(context.getResources().getString(R.string.store_courses_subscribe_button_resume_text));
                                    renewDateTxt.setText(AppUtils.formatDate((pauseNotStarted) ? bp.getExpiryTime() : bp.getResumeTime(), "dd.MM.yyyy"));
                                    break;
                            }

                            // With a purchase token the button opens subscription management for
                            // the SKU. Without one, SKU "3" opens the website, status 2 shows the
                            // resubscribe dialog and other statuses the manage dialog. Values are
                            // copied into finals for the lambda.
                            final boolean flag = AppUtils.hasValue(bp.getPurchaseToken());
                            final BillingProduct p = bp;
                            final int subStatus = bp.getStatus();
                            new ClickHelper(googlePlayBtn, true).setListener(v -> {
                                if (!flag) {
                                    if (p.getSku().equalsIgnoreCase(String.valueOf(3))) {
                                        openWebsite();
                                    } else {
                                        if (subStatus == 2) {
                                            InfoDialog info1 = new InfoDialog();
                                            info1.show(context, context.getString(R.string.dialog_store_resubscribe_title), context.getString(R.string.dialog_store_resubscribe_message));
                                        } else {
                                            showManageDialog();
                                        }
                                    }
                                } else {

                                    openSubscriptionManagement(p.getSku());
                                }
                                return false;
                            });
                            lastProduct = bp;
                            break;
                        }
                    }

                    // A current or problem subscription adds a manage row at the end. A token with
                    // a non-null SKU opens management; otherwise SKU "3" opens the website and
                    // anything else shows the manage dialog.
                    if (lastProduct != null) {
                        final String purchaseToken = lastProduct.getPurchaseToken();
                        FirebaseCrashlytics.getInstance().setCustomKey("fenrklevrev", purchaseToken == null ? "null..." : purchaseToken);
                        lastProduct.getSkuDetails();
                        final String sku = lastProduct.getSku();
                        View subscriptionView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_6, null, false);
                        holder.getPlansContainer().addView(subscriptionView, holder.getPlansContainer().getChildCount());

                        LinearLayout subscriptionBtn = subscriptionView.findViewById(R.id.manageSubBtn);
                        new ClickHelper(subscriptionBtn, true).setListener(v -> {
                            if (AppUtils.hasValue(purchaseToken)) {
                                if (sku != null) {
                                    openSubscriptionManagement(sku);
                                    return false;
                                }
                            }
                            if (sku != null && sku.equalsIgnoreCase(String.valueOf(3))) {
                                openWebsite();
                            } else {
                                showManageDialog();
                            }
                            return false;
                        });
                    }
                } else {
                    // With an empty or null product list, the support container is hidden and a
                    // single card is shown whose button opens the website.
                    LinearLayout coffeeBtn = holder.itemView.findViewById(R.id.supportCoffeeContainer);
                    if (coffeeBtn != null) {
                        coffeeBtn.setVisibility(View.GONE);
                    }
                    customView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_11, null, false);
                    holder.getPlansContainer().addView(customView);

                    LinearLayout subscribeFelBtn = customView.findViewById(R.id.subscribeFelBtn);
                    if (subscribeFelBtn != null) {
                        new ClickHelper(subscribeFelBtn, true).setListener(v -> {
                            openWebsite();
                            return false;
                        });
                    }
                }
            }

            // The fade runs on the container, so rows added later in this call fade in with it.
            if (isAnimated) {
                holder.getPlansContainer().setAlpha(0f);
                holder.getPlansContainer().animate()
                        .alpha(1f)
                        .setDuration(250)
                        .start();
            }

            if (layoutHelper.getStoreLayout(context) == ConfigFactory.LayoutMode.STORE_LF_BOTTOM) {
                bindInAppOffer(holder, cat, item);
            }

            // A restore row appears when the all-language plans have products and either restore
            // is enabled or a signed-in user has not bought the current language. It reuses the
            // manage-row layout with a different label and posts Checkpoint(29, 1).
            if (question.getAllLanguagesPlans() != null && question.getAllLanguagesPlans().getProducts() != null &&
                    !question.getAllLanguagesPlans().getProducts().isEmpty() &&
                    (app.util.AppUtils.isRestoreEnabled(context) || (AppUtils.isSignedIn(context) &&
                            !SubscriptionManager.getInstance(context).isPurchased(selectedType)))) {
                View manageView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_6, null, false);
                holder.getPlansContainer().addView(manageView, holder.getPlansContainer().getChildCount());

                TextView manageTxt = manageView.findViewById(R.id.manageSubscriptionTxt);
                manageTxt.setText(context.getResources().getString(R.string.r_p_bt_t));

                LinearLayout manageBtn = manageView.findViewById(R.id.manageSubBtn);

                new ClickHelper(manageBtn, true).setListener(v -> {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new Checkpoint(29, 1));
                    return false;
                });
            }

            // Users who have not bought the current language get the terms and privacy links as
            // the last row; each link ignores a device with no browser.
            if (!SubscriptionManager.getInstance(context).isPurchased(selectedType)) {
                View infoView = subInflater.inflate(R.layout.more_store_item_premium_pack_type_10, null, false);

                TextView terms = infoView.findViewById(R.id.termsTxt);
                TextView privacy = infoView.findViewById(R.id.privacyTxt);

                new ClickHelper(terms, true).setListener(v -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studyhub.example/terms")));
                    } catch (ActivityNotFoundException unusedEx) {
                    }

                    return false;
                });


                new ClickHelper(privacy, true).setListener(v -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studyhub.example/privacy")));
                    } catch (ActivityNotFoundException unusedEx) {
                    }
                    return false;
                });

                holder.getPlansContainer().addView(infoView, holder.getPlansContainer().getChildCount());
            }
        }
    }


    /**
     * Callbacks for actions the adapter does not handle itself; every call site checks for a null
     * listener first.
     */
    public interface StoreListener {
        /**
         * Called when the countdown on a show status 4 row finishes.
         */
        void onOfferExpired();

        /**
         * Receives either the offer's or the node's SkuDetails from the in-app row.
         */
        void onInAppPurchase(SkuDetails skuDetails);

        /**
         * Receives the product at the tapped row's index once handleItemClick has ruled out the
         * manage-dialog case.
         */
        void onSubscribe(BillingProduct billingProduct);

        /**
         * Receives the holder's adapter position at tap time and the header Lesson of a course
         * status card.
         */
        void onLessonSubscribe(int position, Lesson level);
    }
}

/*
 * Runs the hint purchase flow as two dialogs: a first screen offering to register or buy hints,
 * and a second screen listing purchasable packages in a RecyclerView. loadItems turns billing
 * SkuDetails into SkuHolder rows, pairing each known product id with two values from
 * ScoreThresholds, and the inner HintsAdapter reads those rows from the shared hintItems list. The
 * state field records which screen is up (1 first screen, 2 short list, 3 full list), and
 * handleState reopens a screen from such a value. Buy and close taps are reported through the
 * PurchaseListener kept in a lazily created PurchaseListenerHolder, so setPurchaseListener must
 * run before a screen is shown or those taps reach no one.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.billing.SkuHolder;
import app.model4.NavigationEvent;
import app.model4.ScoreThresholds;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;

/**
 * The context passed in must be an Activity, because both screens cast it before showing, and an
 * AppCompatActivity for the register button to work.
 */
public class BuyHintsDialog
{
    public final Context context;
    /**
     * Null until getListenerHolder or setPurchaseListener runs; every reader null-checks it first.
     */
    public PurchaseListenerHolder listenerHolder;
    /**
     * Rows shown by HintsAdapter, in the order the SKUs arrived; stays null if the constructor got
     * a null or empty list, and the adapter then reports zero rows.
     */
    public ArrayList<SkuHolder> hintItems;
    /**
     * Set by the screen methods themselves: 1 while the first screen is up or after a buy or
     * close, 2 for the short list, 3 for the full list.
     */
    public int state = 1;
    /**
     * When true, handleState(1) skips the first screen and opens the short list instead.
     */
    public boolean showOtherOffer;

    public BuyHintsDialog(Context context, ArrayList<SkuDetails> skuDetailsList, boolean showOtherOffer)
    {
        this.context = context;
        this.showOtherOffer = showOtherOffer;

        // Rows are built here, before any screen exists, so the adapter has data when it is first
        // bound.
        loadItems(skuDetailsList);
    }

    public int getState()
    {
        return state;
    }

    /**
     * Called on every close or back press; it returns to state 1 and reports the cancel through
     * onCancel2 of the stored purchase listener, which setPurchaseListener also stores as the
     * cancel listener.
     */
    public final void resetState()
    {
        state = 1;
        if(listenerHolder != null && PurchaseListenerHolder.getPurchaseListener(listenerHolder) != null)
            PurchaseListenerHolder.getPurchaseListener(listenerHolder).onCancel2();
    }

    public final void loadItems(ArrayList<SkuDetails> skuDetailsList)
    {
        // A null or empty list leaves hintItems as it was, so a later empty call does not clear
        // rows already loaded.
        if (skuDetailsList == null || skuDetailsList.isEmpty())
        {
            return;
        }

        // Each bonus array is read at index 0 and 1 only, giving the two extra values stored in
        // every SkuHolder.
        final ConfigFactory cf = new ConfigFactory();
        ScoreThresholds bonus = cf.getScoreThresholds(context);
        hintItems = new ArrayList<>();

        for (SkuDetails skuDetails : skuDetailsList)
        {
            String rawPrice = skuDetails.getPrice();
            // The price handed on is formatted from the currency code and the micro amount.
            String price = AppUtils.formatPrice(context, skuDetails.getPriceCurrencyCode(), skuDetails.getPriceAmountMicros());
            // Only the five listed product ids produce a row; any other SKU is dropped, so six
            // SKUs with one unknown id yield five rows.
            switch (skuDetails.getSku())
            {
                case "com.fel.all.gamepackage1":
                    hintItems.add(new SkuHolder(skuDetails,price,bonus.comboBonus[0],bonus.comboBonus[1]));
                    break;
                case "com.fel.all.gamepackage2":
                    hintItems.add(new SkuHolder(skuDetails,price,bonus.streakBonus[0],bonus.streakBonus[1]));
                    break;
                case "com.fel.all.gamepackage3":
                    hintItems.add(new SkuHolder(skuDetails,price,bonus.perfectBonus[0],bonus.perfectBonus[1]));
                    break;
                case "com.fel.all.gamepackage4":
                    hintItems.add(new SkuHolder(skuDetails,price,bonus.maxBonus[0],bonus.maxBonus[1]));
                    break;
                case "com.fel.all.gamepackage":
                    hintItems.add(new SkuHolder(skuDetails,price,bonus.missPenalty[0],bonus.missPenalty[1]));
                    break;
            }
        }
    }

    /**
     * Created once on first use and reused, so later calls see the same listeners.
     */
    public PurchaseListenerHolder getListenerHolder()
    {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new PurchaseListenerHolder();
        return listenerHolder;
    }

    /**
     * The same object is stored as both purchase and cancel listener.
     */
    public void setPurchaseListener(PurchaseListener listener)
    {
        PurchaseListenerHolder.setPurchaseListener(getListenerHolder(), listener);
        PurchaseListenerHolder.setCancelListener(getListenerHolder(), listener);
    }

    /**
     * The parameter shadows the field and only picks the screen; the screen methods then set the
     * field. For example handleState(1) with showOtherOffer true opens the short list and leaves
     * state at 2; values other than 1, 2 and 3 open nothing.
     */
    public void handleState(int state)
    {
        if(state == 1 && showOtherOffer)
            state = 2;

        switch (state)
        {
            case 1:
                showBuyHintDialog();
                break;
            case 2:
                showHintsDialog(false);
                break;
            case 3:
                showHintsDialog(true);
                break;
        }
    }
    public final void showBuyHintDialog()
    {
        // A finishing Activity gets no dialog, and state is left unchanged.
        if(((Activity) context).isFinishing())
        {
            return;
        }

        state = 1;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_hint_new_layout_1);
        // Outside taps are ignored, but the back key still cancels and so reaches the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            // Removes the default window background behind the layout, then the width is stretched
            // to the screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        final ImageView close = dialog.findViewById(R.id.hints_close);

        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss does not fire the OnCancelListener, so resetState is called here
                // explicitly.
                dialog.dismiss();
                resetState();
            }
        });

        final TextView register = dialog.findViewById(R.id.register_now);
        final TextView buyHints = dialog.findViewById(R.id.buy_hints);
        final TextView buyHintsMessage = dialog.findViewById(R.id.buy_hints_message_1);

        // The two returned counts fill the two placeholders of the message string.
        int[] d = new ConfigFactory().getHintCounts(context);

        buyHintsMessage.setText(context.getResources().getString(R.string.s_b_h_t,String.valueOf(d[0]),String.valueOf(d[1])));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                resetState();
            }
        });

        new ClickHelper(register, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // Posts NavigationEvent(18) for another screen to handle, then finishes the host
                // Activity before closing this dialog.
                EventBus.getDefault().post(new NavigationEvent(18));
                ((AppCompatActivity) context).finish();
                dialog.dismiss();
                return false;
            }
        });

        new ClickHelper(buyHints, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // Moves on to the package list in its short form; state becomes 2 there.
                dialog.dismiss();
                showHintsDialog(false);
                return false;
            }
        });

        new DialogVisibilityHelper().setDialogVisible(true, dialog);
    }

    /**
     * showAllOffers true opens the full list in state 3; false opens the short list in state 2
     * with a link that expands it in place.
     */
    public final void showHintsDialog(final boolean showAllOffers)
    {
        if(((Activity) context).isFinishing())
        {
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_hint_new_layout_2);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // A fresh adapter per call, so the selection always starts at the first row.
        final HintsAdapter adapter = new HintsAdapter(context);

        ImageView close = dialog.findViewById(R.id.hint_close_button);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                resetState();
            }
        });

        final TextView hintsBuy = dialog.findViewById(R.id.hints_buy);

        new ClickHelper(hintsBuy, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                // State goes back to 1 before the purchase is forwarded. The bounds check skips
                // the call when no rows exist or the index is out of range, for example the -1
                // that getAbsoluteAdapterPosition returns for an unbound row; otherwise the
                // selected row's SkuDetails is passed on.
                state = 1;
                dialog.dismiss();
                if (hintItems != null && !hintItems.isEmpty() && adapter.selectedIndex >= 0 && adapter.selectedIndex < hintItems.size() && listenerHolder != null && PurchaseListenerHolder.getPurchaseListener(listenerHolder) != null)
                    PurchaseListenerHolder.getPurchaseListener(listenerHolder).onPurchase(hintItems.get(adapter.selectedIndex).getDetails());

                return false;
            }
        });

        RecyclerView hintsRecycler = dialog.findViewById(R.id.hintsRecycler);
        hintsRecycler.setLayoutManager(new LinearLayoutManager(context));

        final TextView hintsOtherOffer = dialog.findViewById(R.id.hints_other_offer);

        if(showAllOffers)
        {
            state = 3;

            adapter.expandList();
            hintsOtherOffer.setVisibility(View.GONE);
        }
        else
        {
            state = 2;

            // Tapping the link expands the same list without opening a new dialog and hides the
            // link, so it can be used only once.
            hintsOtherOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state = 3;
                    hintsOtherOffer.setVisibility(View.GONE);
                    adapter.expandList();
                }
            });
        }

        hintsRecycler.setAdapter(adapter);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                resetState();
            }
        });

        new DialogVisibilityHelper().setDialogVisible(true, dialog);
    }

    /**
     *
     * Dialog listeners
     *
     */

    public static class PurchaseListenerHolder
    {
        public PurchaseListener purchaseListener;
        public PurchaseListener cancelListener;

        public static void setPurchaseListener(PurchaseListenerHolder holder, PurchaseListener listener) {
            holder.purchaseListener = listener;
        }

        public static PurchaseListener getPurchaseListener(PurchaseListenerHolder holder) {
            return holder.purchaseListener;
        }

        public static void setCancelListener(PurchaseListenerHolder holder, PurchaseListener listener)
        {
            holder.cancelListener = listener;
        }
    }

    public interface PurchaseListener
    {
        boolean onPurchase(SkuDetails skuDetails);
        boolean onCancel2();
    }

    /**
     * Non-static so it can read the outer hintItems and context directly.
     */
    public class HintsAdapter extends RecyclerView.Adapter<HintViewHolder>
    {
        public LayoutInflater inflater;
        public boolean expanded = false;
        /**
         * Defaults to 0, so the first row is preselected and buying without a tap purchases it.
         */
        public int selectedIndex = 0;

        public HintsAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public HintViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new HintViewHolder(inflater.inflate(R.layout.hint_new_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final HintViewHolder holder, final int position)
        {
            // The selected row gets the highlighted background and the checked icon; every other
            // row is reset, since recycled views may still carry the old look.
            if (position == selectedIndex)
            {
                HintViewHolder.getBackground(holder).setBackground(ContextCompat.getDrawable(context, R.drawable.backgrount_hints_selected));
                HintViewHolder.getCheckIcon(holder).setImageResource(R.drawable.check_default_on);
            }
            else
            {
                HintViewHolder.getBackground(holder).setBackground(null);
                HintViewHolder.getCheckIcon(holder).setImageResource(R.drawable.check_default_off);
            }

            // easyText shows getDurationMonths, smartText shows getTrialDays, and priceText shows
            // getTitle of the row.
            HintViewHolder.getEasyText(holder).setText(String.valueOf(hintItems.get(position).getDurationMonths()));
            HintViewHolder.getSmartText(holder).setText(String.valueOf(hintItems.get(position).getTrialDays()));
            HintViewHolder.getPriceText(holder).setText(hintItems.get(position).getTitle());

            // The last visible row hides its divider; INVISIBLE keeps the row height unchanged.
            // With five items the collapsed list hides it on row 2, and the expanded list on row
            // 4.
            if (position == getItemCount() - 1)
            {
                HintViewHolder.getLine(holder).setVisibility(View.INVISIBLE);
            }
            else
            {
                HintViewHolder.getLine(holder).setVisibility(View.VISIBLE);
            }

            HintViewHolder.getBackground(holder).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // notifyDataSetChanged rebinds every row, which clears the highlight of the
                    // row selected before.
                    selectedIndex = holder.getAbsoluteAdapterPosition();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            if (hintItems == null || hintItems.size() == 0) return 0;
            // Collapsed shows at most three rows: five items show 3, two items show 2; expanded
            // shows all five.
            return expanded ? hintItems.size(): Math.min(3, hintItems.size());
        }

        /**
         * Also rebinds all rows, so the divider moves from the old last row to the new one.
         */
        public void expandList()
        {
            expanded = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row views once per inflated item so binding does not search the layout again.
     */
    public static class HintViewHolder extends RecyclerView.ViewHolder
    {
        public TextView smartText;
        public TextView easyText;
        public ImageView checkIcon;
        public TextView priceText;
        public View line;
        public LinearLayout background;

        public HintViewHolder(View itemView)
        {
            super(itemView);
            background = itemView.findViewById(R.id.hint_backgr);
            smartText = itemView.findViewById(R.id.smartTxt);
            easyText = itemView.findViewById(R.id.easyTxt);
            priceText = itemView.findViewById(R.id.hints_priceTxt);
            checkIcon = itemView.findViewById(R.id.hints_check);
            line = itemView.findViewById(R.id.hint_line);
        }

        public static LinearLayout getBackground(HintViewHolder holder) {
            return holder.background;
        }

        public static TextView getSmartText(HintViewHolder holder) {
            return holder.smartText;
        }

        public static TextView getEasyText(HintViewHolder holder) {
            return holder.easyText;
        }

        public static ImageView getCheckIcon(HintViewHolder holder) {
            return holder.checkIcon;
        }

        public static TextView getPriceText(HintViewHolder holder) {
            return holder.priceText;
        }

        public static View getLine(HintViewHolder holder) {
            return holder.line;
        }
    }
}

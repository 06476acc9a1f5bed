/*
 * Lists purchase offers as radio-button rows during onboarding. getItemViewType picks one of four
 * row layouts from each offer's type and selection state, and onCreateViewHolder inflates that
 * layout. onBindViewHolder fills in the price text by offer type, adding a discount badge for type
 * 2 and a struck-through old price for type 3. A compact flag, read once from UserSettings at
 * construction, hides that old price. Row taps are forwarded to the registered listener together
 * with the holder's adapter position.
 */
package onboarding;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import app.progress.UserSettings;

import onboarding.model.OfferItem;

import java.util.ArrayList;

public class OnboardingAnswerAdapter extends RecyclerView.Adapter<OnboardingAnswerAdapter.AnswerViewHolder> {

    public interface OnAnswerClickListener {
        void onAnswerClick(View view, int position);
    }

    public LayoutInflater inflater;
    public Context context;
    public OnAnswerClickListener listener;
    public ArrayList<OfferItem> items;
    /**
     * True when the UserSettings mode is below 2. It is read only in the constructor, so later
     * changes to the setting do not affect an existing adapter.
     */
    public boolean compact;

    public OnboardingAnswerAdapter(Context context, ArrayList<OfferItem> input) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = input;

        UserSettings settings = new UserSettings(context);
        compact = settings.getMode() < 2;
    }

    @NonNull
    @Override
    public AnswerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // getItemViewType only returns values 1 to 4, so the default branch is never reached for
        // this adapter's own view types.
        switch (viewType) {
            case 1: {
                view = inflater.inflate(R.layout.onboarding_welcome_item_one_selected, parent, false);
                break;
            }
            case 2: {
                view = inflater.inflate(R.layout.onboarding_welcome_item_one, parent, false);
                break;
            }
            case 3: {
                view = inflater.inflate(R.layout.onboarding_welcome_item_two_selected, parent, false);
                break;
            }
            case 4:
                view = inflater.inflate(R.layout.onboarding_welcome_item_two, parent, false);
                break;
            default:
                view = inflater.inflate(R.layout.onboarding_welcome_item_one_selected, parent, false);
                break;
        }
        return new AnswerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerViewHolder holder, int position) {
        // Looks up the item by the holder's adapter position rather than the position parameter.
        OfferItem current = items.get(holder.getAdapterPosition());

        // The radio state comes straight from the item, so a change in selection appears only
        // after the adapter rebinds the row.
        holder.radio.setChecked(current.isSelected());

        switch (current.getType()) {
            case 1: {
                holder.primaryText.setText(context.getResources().getString(R.string.on_of_mo, current.getPrice()));
                break;
            }
            case 2: {
                holder.primaryText.setText(context.getResources().getString(R.string.on_of_ye, current.getPrice()));
                // Some layouts lack the secondary text, the percent badge or both; findViewById
                // then leaves these fields null and the step is skipped.
                if (holder.secondaryText != null)
                    holder.secondaryText.setText(current.getOldPrice());

                if (holder.percentContainer != null) {
                    // A percent sign is appended to the discount before formatting, so a discount
                    // of 40 is passed in as 40%.
                    holder.percentText.setText(context.getResources().getString(R.string.on_of_ye_per, (current.getDiscountPercent() + "%")));
                    holder.percentContainer.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 3: {
                holder.primaryText.setText(context.getResources().getString(R.string.on_of_li, current.getPrice()));

                if (holder.secondaryText != null) {
                    // In compact mode the old price is hidden instead of being shown struck
                    // through.
                    if (compact)
                        holder.secondaryText.setVisibility(View.GONE);
                    else {
                        final Spannable spannable = createSpannable(context.getResources().getString(R.string.on_of_li_ol, current.getOldPrice()));
                        // Falls back to the plain formatted string when the strikethrough span
                        // could not be built.
                        holder.secondaryText.setText(spannable == null ? context.getResources().getString(R.string.on_of_li_ol, current.getOldPrice()) : spannable);
                    }
                }

                // Type 3 rows hide the discount badge on every bind.
                if (holder.percentContainer != null) {
                    holder.percentContainer.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Marks the whole text as struck through. It returns null if building the span throws, and the
     * caller must handle that case.
     */
    private Spannable createSpannable(String text) {
        Spannable spannable = null;
        try {
            spannable = new SpannableString(text);
            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {}
        return spannable;
    }

    @Override
    public int getItemViewType(final int position) {
        // Type 1 maps to 1 when selected and 2 otherwise, type 2 maps to 3 or 2, and any other
        // type maps to 3 or 4. For example, an unselected type 3 offer gets view type 4 and so the
        // item_two layout.
        if (items.get(position).getType() == 1)
            return items.get(position).isSelected() ? 1 : 2;
        if (items.get(position).getType() == 2)
            return items.get(position).isSelected() ? 3 : 2;

        return items.get(position).isSelected() ? 3 : 4;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ConstraintLayout itemContainer;
        public RadioButton radio;
        public TextView primaryText, secondaryText, percentText;
        public LinearLayout percentContainer;

        public AnswerViewHolder(View view) {
            super(view);

            itemContainer = view.findViewById(R.id.itemBtn);
            radio = view.findViewById(R.id.radioBtn);
            primaryText = view.findViewById(R.id.textOneTxt);
            secondaryText = view.findViewById(R.id.textTwoTxt);

            // percentContainer is searched for inside itemBtn, so every row layout must contain
            // itemBtn or the holder cannot be constructed.
            percentContainer = itemContainer.findViewById(R.id.percentContainer);
            percentText = view.findViewById(R.id.percentOffTxt);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return NO_POSITION while a row is being removed, and the
            // listener receives that value unchanged.
            if (listener != null)
                listener.onAnswerClick(view, getAdapterPosition());
        }
    }

    public void setListener(OnAnswerClickListener listener) {
        this.listener = listener;
    }
}

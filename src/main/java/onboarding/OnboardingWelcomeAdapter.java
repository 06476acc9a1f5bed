/*
 * Shows a list of onboarding benefits, where each row is an icon and a text taken from a
 * BenefitItem and inflated from one shared layout. Row taps are passed to the listener field,
 * which callers assign directly because the adapter has no setter for it.
 */
package onboarding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import androidx.core.content.ContextCompat;

import onboarding.model.BenefitItem;

import java.util.ArrayList;

public class OnboardingWelcomeAdapter extends RecyclerView.Adapter<OnboardingWelcomeAdapter.WelcomeViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public LayoutInflater inflater;
    public Context context;
    public OnItemClickListener listener;
    public ArrayList<BenefitItem> items;

    public OnboardingWelcomeAdapter(Context context, ArrayList<BenefitItem> input) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = input;
    }

    @NonNull
    @Override
    public WelcomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.onboarding_welcome_item_layout, parent, false);
        return new WelcomeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WelcomeViewHolder holder, int position) {
        // Looks up the item by the holder's adapter position.
        BenefitItem current = items.get(holder.getAdapterPosition());

        Drawable icon = ContextCompat.getDrawable(context, current.getIconRes());

        // The drawable is set as the view's background rather than its image content, so it is
        // stretched to the view's bounds.
        holder.icon.setBackground(icon);
        holder.text.setText(current.getText());
    }

    @Override
    public int getItemViewType(final int position) {
        // Returning the position gives every row its own view type, so a holder is only ever
        // reused for the same position.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class WelcomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView icon;
        public TextView text;

        public WelcomeViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.itemIcon);
            text = view.findViewById(R.id.itemTxt);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until listener is assigned, and the position passed is the holder's
            // current adapter position.
            if (listener != null)
                listener.onItemClick(view, getAdapterPosition());
        }
    }
}

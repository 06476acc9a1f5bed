/*
 * Shows a list of FavoriteOption rows from one layout, each with a title, an optional description
 * and an icon drawn as background, and a divider under all but the last row. A tap on a row passes
 * its option to an OptionListener, reached through a holder that ensureListenerHolder creates on
 * first use.
 */
package app.favorite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.model.FavoriteOption;

import app.util.ClickHelper;
import androidx.core.content.ContextCompat;

public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionHolder> {

    public interface OptionListener {
        void onOptionSelected(FavoriteOption option);
    }

    public final Context context;
    public OptionListenerHolder listenerHolder;
    public LayoutInflater inflater;
    /**
     * The constructor keeps the caller's list itself, and getItemCount reads it directly.
     */
    public ArrayList<FavoriteOption> options;

    /**
     * Null until setListener or ensureListenerHolder runs; until then taps do nothing.
     */
    public static class OptionListenerHolder {
        public OptionListener listener;

        public OptionListenerHolder() {

        }
    }

    public OptionsAdapter(@NonNull Context context, @NonNull ArrayList<FavoriteOption> options) {
        this.context = context;
        this.options = options;
        this.inflater = LayoutInflater.from(context);
    }

    public static class OptionHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage;
        public TextView titleText;
        public TextView descriptionText;
        public View dividerView;

        public OptionHolder(@NonNull View itemView) {
            super(itemView);

            iconImage = itemView.findViewById(R.id.iconImg);
            titleText = itemView.findViewById(R.id.titleTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            dividerView = itemView.findViewById(R.id.line);
        }
    }

    @NonNull
    @Override
    public OptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OptionHolder(inflater.inflate(R.layout.favorite_option_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OptionHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Reads the option by the bind position, and the click below captures this option.
        final FavoriteOption option = options.get(position);

        if (holder.titleText != null) {
            holder.titleText.setText(option.getTitle());
        }

        if (holder.descriptionText != null) {
            // A null description hides the view; any other value shows it.
            if (option.getDescription() != null) {
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText(option.getDescription());
            } else {
                holder.descriptionText.setVisibility(View.GONE);
            }
        }

        if (holder.iconImage != null) {
            // The icon resource is drawn as the image view's background, not as its image.
            holder.iconImage.setBackground(ContextCompat.getDrawable(context, option.getIconResId()));
        }

        // Each bind attaches a fresh ClickHelper that forwards this bind's option.
        new ClickHelper(holder.itemView, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (listenerHolder != null && listenerHolder.listener != null) {
                    listenerHolder.listener.onOptionSelected(option);
                }

                return false;
            }
        });

        // Hidden only on the last row: with 3 options, position 2 has no divider.
        holder.dividerView.setVisibility(holder.getAdapterPosition() == (options.size() - 1) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public int getItemViewType(int position) {
        return options.size();
    }

    /**
     * Creates the holder once and returns the same one afterwards.
     */
    public final OptionListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }

        return listenerHolder = new OptionListenerHolder();
    }

    public void setListener(OptionListener listener) {
        OptionListenerHolder holder = ensureListenerHolder();
        holder.listener = listener;
    }
}

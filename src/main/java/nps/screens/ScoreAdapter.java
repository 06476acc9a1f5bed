/*
 * Draws a row of score cells from a list of labels. The cell at selectedIndex gets one of two
 * highlight styles, depending on confirmed, and all other cells show their bottom text on a start,
 * end or gray background. select changes the selection and rebinds every cell.
 */
package nps.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class ScoreAdapter  extends RecyclerView.Adapter<ScoreAdapter.ScoreViewHolder> {

    /**
     * Labels shown in the cells; their positions are the indices that select and selectedIndex
     * use.
     */
    public ArrayList<String> items;
    public Context context;
    public LayoutInflater inflater;
    /**
     * -1 means no selection, since no position matches it.
     */
    public int selectedIndex = -1;
    public boolean confirmed = false;

    public ScoreAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull ScoreAdapter.ScoreViewHolder holder, int position) {
        // Both texts always get the same label; visibility decides which one shows.
        ScoreAdapter.ScoreViewHolder.getTopText(holder).setText(items.get(position));
        ScoreAdapter.ScoreViewHolder.getBottomText(holder).setText(items.get(position));

        if (selectedIndex == position) {

            // Confirmed shows the top text and highlights the whole container. Unconfirmed shows
            // the bottom text and highlights only that text.
            if (confirmed) {
                ScoreViewHolder.getTopText(holder).setVisibility(View.VISIBLE);
                ScoreViewHolder.getBottomText(holder).setVisibility(View.INVISIBLE);
                ScoreViewHolder.getContainer(holder).setBackground(ContextCompat.getDrawable(context, R.drawable.backgrount_nps_selected));
            } else {
                ScoreAdapter.ScoreViewHolder.getTopText(holder).setVisibility(View.INVISIBLE);
                ScoreAdapter.ScoreViewHolder.getBottomText(holder).setVisibility(View.VISIBLE);
                ScoreAdapter.ScoreViewHolder.getBottomText(holder).setBackground(ContextCompat.getDrawable(context, R.drawable.backgrount_nps_selected));
            }
        } else {
            ScoreViewHolder.getTopText(holder).setVisibility(View.INVISIBLE);
            ScoreViewHolder.getBottomText(holder).setVisibility(View.VISIBLE);

            // The first and last unselected cells get end-cap drawables and the rest get plain
            // gray. Example with 11 items: cell 0 gets the start cap, cell 10 the end cap, and
            // cells 1 to 9 gray.
            if (position == 0) {
                ScoreViewHolder.getBottomText(holder).setBackground(ContextCompat.getDrawable(context, R.drawable.backgrount_nps_view_start));
            } else if (position == items.size() - 1) {
                ScoreViewHolder.getBottomText(holder).setBackground(ContextCompat.getDrawable(context, R.drawable.backgrount_nps_view_end));
            } else {
                ScoreViewHolder.getBottomText(holder).setBackgroundColor(context.getResources().getColor(R.color.nps_gray_color));
            }
            // Clears the container background, which a recycled holder may still carry from the
            // confirmed style.
            ScoreViewHolder.getContainer(holder).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    public void select(int index, boolean confirm) {
        // Rebinds only when the index or the style changes, so repeated move events over the same
        // cell cause no redraw.
        if (selectedIndex != index || confirmed != confirm) {
            selectedIndex = index;
            confirmed = confirm;
            // Rebinds all cells because both the old and the new selection must be redrawn.
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ScoreAdapter.ScoreViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ScoreViewHolder(inflater.inflate(R.layout.nps_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.size();
    }

    /**
     * Looks up the container and both texts once in the nps_item layout, so binding does not
     * search for them again.
     */
    public static class ScoreViewHolder extends RecyclerView.ViewHolder {
        public TextViewCustom topText, bottomText;
        public LinearLayout container;

        public ScoreViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.nps_item_container);
            topText = itemView.findViewById(R.id.nps_item_text_top);
            bottomText = itemView.findViewById(R.id.nps_item_text);
        }

        public static TextViewCustom getTopText(ScoreAdapter.ScoreViewHolder holder ) {
            return holder.topText;
        }

        public static TextViewCustom getBottomText(ScoreAdapter.ScoreViewHolder holder) {
            return holder.bottomText;
        }

        public static LinearLayout getContainer(ScoreAdapter.ScoreViewHolder holder) {
            return holder.container;
        }
    }
}

/*
 * Lists ScoreRecord rows whose layout is chosen by each record's total value and fills their icons
 * and texts. Taps flip the record's done flag and then call the registered listener. Records with
 * total 6 react only on their action view. Rows with a toggle view go through toggleItem, which
 * also unsets records whose rank rules them out. All other rows report the rank, or the correct
 * value when mode is 8. Mode 8 also prefixes texts with a direction mark and skips icon tinting,
 * and mode 15 passes false to ClickHelper for every row except total-6 ones.
 */
package app.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import app.model.ScoreRecord;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.viewholder.MoreItemHolder;

public class MoreItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    public Context context;
    public ArrayList<ScoreRecord> items;
    public LayoutInflater inflater;
    public OnMoreItemClickListener listener;
    public int mode;

    public MoreItemsAdapter(Context context, ArrayList<ScoreRecord> items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * The record's total doubles as the view type, so a record's layout follows its total; for
     * example, total 3 gives the radio-button layout.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getTotal();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Totals 0 and 4 share the dialog layout and 5 and 8 share the languages layout; any total not
     * listed falls to the selectable layout, and the holder also receives the type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2:
                View v = inflater.inflate(R.layout.more_item_type_checkbox, parent, false);
                return new MoreItemHolder(v, viewType);
            case 3:
                return new MoreItemHolder(inflater.inflate(R.layout.more_item_type_radiobutton, parent, false), viewType);
            case 0:
            case 4:
                return new MoreItemHolder(inflater.inflate(R.layout.more_item_type_dialog, parent, false), viewType);
            case 8:
            case 5:
                return new MoreItemHolder(inflater.inflate(R.layout.more_item_type_languages, parent, false), viewType);
            case 6:
                return new MoreItemHolder(inflater.inflate(R.layout.item_premium_ad_layout, parent, false), viewType);
            default:
                return new MoreItemHolder(inflater.inflate(R.layout.more_item_type_selectable, parent, false), viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the record at the holder's adapter position rather than at the position argument.
        ScoreRecord item = items.get(holder.getAdapterPosition());
        bindItem((MoreItemHolder) holder, item);
        // Copies the layout direction of the current resource configuration onto every bound row.
        holder.itemView.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
    }

    public final void bindItem(final MoreItemHolder holder, final ScoreRecord item) {
        // Total-6 rows get only a click handler on their action view and nothing else of them is
        // bound here; a tap flips done and reports the rank.
        if (item.getTotal() == 6) {
            new ClickHelper(holder.getActionView(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    item.setDone(!item.isDone());
                    // The listener is read when the tap happens, so one set after binding still
                    // receives it.
                    if (getListenerOf(MoreItemsAdapter.this) != null) {
                        getListenerOf(MoreItemsAdapter.this).onItemClick(holder.itemView, item.getRank());
                    }
                    return false;
                }
            });
        } else {
            boolean isRTL = mode == 8;
            if (holder.getIconView() != null) {
                // Stars holds a drawable resource id for the icon; the theme tint is skipped for
                // rank 24 and in mode 8.
                holder.getIconView().setImageResource(item.getStars());
                if(item.getRank() != 24 && !isRTL) {
                    AppUtils.tintDrawableForTheme(context, holder.getIconView().getDrawable());
                }
            }
            if (holder.getTitleView() != null) {
                // In mode 8 a single invisible Unicode direction mark goes in front of the title.
                String value = isRTL ? appendRtlMark() + item.getTitle() : item.getTitle();
                holder.getTitleView().setText(value);
            }

            if (holder.getSubtitleView() != null) {
                String value = isRTL ? appendRtlMark() + item.getNote() : item.getNote();
                holder.getSubtitleView().setText(value);
            }

            if (holder.getNoteView() != null) {
                // A null note hides the note view instead of showing empty text.
                if (item.getNote() != null) {
                    holder.getNoteView().setVisibility(View.VISIBLE);
                    holder.getNoteView().setText(item.getNote());
                } else {
                    holder.getNoteView().setVisibility(View.GONE);
                }
            }

            // Every row but the last shows its divider; INVISIBLE keeps the space the last row's
            // divider takes.
            if (holder.getAdapterPosition() < getItemCount() - 1) {
                holder.getDividerView().setVisibility(View.VISIBLE);
            } else {
                holder.getDividerView().setVisibility(View.INVISIBLE);
            }

            if (holder.getRadioButton() != null) {
                holder.getRadioButton().setChecked(item.isDone());

                // A fresh radio drawable is set and tinted on every bind.
                Drawable d = ContextCompat.getDrawable(context, R.drawable.radio_button_first_language);
                holder.getRadioButton().setButtonDrawable(d);
                AppUtils.tintDrawableForTheme(context, d);
            }

            // Tags the row with its adapter position as it is at bind time.
            holder.itemView.setTag(holder.getAdapterPosition());
            boolean touchEnabled = mode != 15;

            if (holder.getToggleView() != null) {
                holder.getToggleView().setChecked(item.isDone());
                // A tap on a row with a toggle view is handled by toggleItem, which also reports
                // the rank.
                new ClickHelper(holder.itemView, touchEnabled).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        toggleItem(holder,item);
                        return false;
                    }
                });
            } else {
                new ClickHelper(holder.itemView, touchEnabled).setClickListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        // Flips done and then reports the record's correct value in mode 8 and its
                        // rank otherwise; the mode is read at click time.
                        item.setDone(!item.isDone());
                        if (getListenerOf(MoreItemsAdapter.this) != null) {
                            if(getModeOf(MoreItemsAdapter.this) == 8) {
                                getListenerOf(MoreItemsAdapter.this).onItemClick(v, item.getCorrect());
                            } else {
                                getListenerOf(MoreItemsAdapter.this).onItemClick(v, item.getRank());
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    // Toggles the item and clears the selections that exclude it.
    public final void toggleItem(MoreItemHolder holder, ScoreRecord item) {
        // The clicked row's own toggle is flipped directly, since only the other rows are notified
        // to rebind.
        holder.getToggleView().toggle();
        item.setDone(!item.isDone());
        // Example: tapping rank 22 while 19 and 26 are done unsets both and rebinds their rows,
        // and this runs whether 22 was just set or unset. Passing the record as payload still
        // leads to a full rebind, because only the two-argument onBindViewHolder is overridden.
        if (item.getRank() == 22) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isDone()) {
                    if (items.get(i).getRank() == 19 || items.get(i).getRank() == 20) {
                        items.get(i).setDone(false);
                        notifyItemChanged(i, items.get(i));
                    }
                    if (items.get(i).getRank() == 26) {
                        items.get(i).setDone(false);
                        notifyItemChanged(i, items.get(i));
                    }
                }
            }
        }
        // Rank 26 unsets only the first done rank-22 record and then stops scanning.
        if (item.getRank() == 26) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getRank() == 22) {
                    if (items.get(i).isDone()) {
                        items.get(i).setDone(false);
                        notifyItemChanged(i, items.get(i));
                        break;
                    }
                }
            }
        }
        if (item.getRank() == 19 || item.getRank() == 20) {
            // Picks the partner rank so that 19 and 20 exclude each other, and both also unset
            // rank 22. Example: tapping 20 while 19 and 22 are done leaves only 20 set.
            int rank = item.getRank() == 19 ? 20 : 19;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isDone()) {
                    if (items.get(i).getRank() == rank) {
                        items.get(i).setDone(false);
                        notifyItemChanged(i, items.get(i));
                    }
                    if (items.get(i).getRank() == 22) {
                        items.get(i).setDone(false);
                        notifyItemChanged(i, items.get(i));
                    }
                }
            }
        }
        // The listener gets the rank after all exclusions have been applied.
        if (getListenerOf(this) != null) {
            getListenerOf(this).onItemClick(holder.itemView, item.getRank());
        }
    }

    /**
     * Returns one Unicode directional formatting character, invisible when drawn, which bindItem
     * puts in front of titles and notes in mode 8.
     */
    private String appendRtlMark() {
        return "\u200e";
    }

    @Override
    public void onClick(View view) {

    }

    public void setListener(OnMoreItemClickListener listener) {
        this.listener = listener;
    }
    public static OnMoreItemClickListener getListenerOf(MoreItemsAdapter a) {
        return a.listener;
    }
    public static int getModeOf(MoreItemsAdapter a) {
        return a.mode;
    }
    /**
     * The int argument carries a value from the record (its rank, or its correct value for plain
     * rows in mode 8), not the row's adapter position.
     */
    public interface OnMoreItemClickListener {
        void onItemClick(View view, int position);
    }
}

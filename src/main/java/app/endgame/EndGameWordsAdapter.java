/*
 * Binds a list of AnswerItem results into rows of an end-of-game word list, choosing one of two
 * row layouts from the itemType given at construction. Each row shows a learned-language text and
 * a translation line; the text is either the item's own HTML text or a name looked up by
 * displayType and id, and the translation is hidden when AppUtils reports the languages as
 * similar. TYPE_ON rows get a sound icon, and other rows get a Lottie switch whose asset depends
 * on the fixed checked flag. A tap replays that switch where the row has one, then passes holder,
 * item and position to the listener set through setListener, if any.
 */
package app.endgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import model.AnswerItem;
import androidx.core.content.ContextCompat;
import app.util.AppUtils;

public class EndGameWordsAdapter extends RecyclerView.Adapter<EndGameWordsAdapter.WordViewHolder> {

    public interface OnWordClickListener {
        void onItemClick(WordViewHolder holder, AnswerItem item, int position);
    }

    private final Context context;
    private final ArrayList<AnswerItem> items;
    private final int displayType;
    /**
     * Fixed at construction, so binding and clicking always pick the same switch asset for every
     * row: off.json when true, on.json when false.
     */
    private final boolean checked;
    private final int mode;
    private final int itemType;
    private boolean clicked;
    private OnWordClickListener listener;

    public EndGameWordsAdapter(Context context, ArrayList<AnswerItem> items, int displayType, int itemType, boolean checked, int mode) {
        this.context = context;
        this.items = items;
        this.displayType = displayType;
        this.checked = checked;
        this.itemType = itemType;
        this.mode = mode;
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layoutId;
        // One adapter holds a single itemType, so all of its rows share one layout; the viewType
        // argument is not consulted.
        if (itemType == AnswerItem.TYPE_ON)
            layoutId =  R.layout.item_words_on_end_game;
        else
            layoutId =  R.layout.item_hiden_words_on_end_game;
        View view = inflater.inflate(layoutId, parent, false);

        return new WordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WordViewHolder holder, final int position) {
        // The item is read at the holder's absolute adapter position, while the bottom-line check
        // below uses the position argument.
        final AnswerItem item = items.get(holder.getAbsoluteAdapterPosition());

        // Only mode 1 with non-null text uses the item's own text, parsed as HTML; with
        // displayType 2 a grey count is appended, so text "chat" and count 3 become "chat"
        // followed by "   (3) ". Any other case shows AppUtils.getFullName for displayType and the
        // item id.
        CharSequence text = mode == 1 && item.getText() != null ? AppUtils.toSpanned(item.getText() + (displayType == 2 ? "<font color=#D0D0D0>   (" + item.getCount() + ") </font>" : "")) : AppUtils.getFullName(context, displayType, item.getId());

        holder.getLearnText().setText(text);

        holder.getParentText().setText(AppUtils.getTranslation(context, displayType, item.getId()));

        // GONE rather than INVISIBLE, so the translation takes no space when hidden.
        holder.getParentText().setVisibility(AppUtils.areLanguagesSimilar(context) ? View.GONE : View.VISIBLE);

        // Only the last row hides its separator, for example position 4 of 5 items; INVISIBLE
        // keeps the line's space. The else branch is needed because the line must be shown again
        // for every other position.
        if (position == items.size() - 1) {
            holder.getBottomLine().setVisibility(View.INVISIBLE);
        } else {
            holder.getBottomLine().setVisibility(View.VISIBLE);
        }

        if (itemType == AnswerItem.TYPE_ON) {
            holder.getIconImage().setBackground(ContextCompat.getDrawable(context, R.drawable.ic_sound_small));
        } else {
            // In the layout for other item types, the switch starts from the asset matching the
            // checked flag.
            holder.getSwitchAnimation().setAnimation(checked ? "off.json" : "on.json");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked = true;
                // findViewById returns null when the inflated layout has no lottieSwitch view, so
                // this guards rows built from a layout without the switch.
                if (holder.getSwitchAnimation() != null) {
                    holder.getSwitchAnimation().setAnimation(getChecked() ? "off.json" : "on.json");
                    holder.getSwitchAnimation().playAnimation();
                }

                // The position is read again at click time rather than taken from the bind
                // argument, so it reflects the holder's current place in the adapter.
                if (getListener() != null)
                    getListener().onItemClick(holder, item, holder.getAbsoluteAdapterPosition());


            }
        });
    }

    public boolean getChecked() {
        return checked;
    }

    public OnWordClickListener getListener() {
        return listener;
    }

    public void setListener(OnWordClickListener onWordClickListener) {
        listener = onWordClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class WordViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout phonemeContainer;
        View bottomLine;
        TextViewCustom learnText;
        TextViewCustom parentText;
        private final LottieAnimationView switchAnimation;
        private final ImageView iconImage;

        public LottieAnimationView getSwitchAnimation() {
            return switchAnimation;
        }

        public ImageView getIconImage() {
            return iconImage;
        }

        public WordViewHolder(View v) {
            super(v);

            phonemeContainer = v.findViewById(R.id.phonemeContainer);
            learnText = v.findViewById(R.id.learn_txt);
            parentText = v.findViewById(R.id.parent_txt);
            iconImage = v.findViewById(R.id.iconImg);
            switchAnimation = v.findViewById(R.id.lottieSwitch);
            bottomLine = v.findViewById(R.id.line_bottom);
        }


        public View getBottomLine() {
            return bottomLine;
        }

        public TextViewCustom getLearnText() {
            return learnText;
        }

        public TextViewCustom getParentText() {
            return parentText;
        }
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}

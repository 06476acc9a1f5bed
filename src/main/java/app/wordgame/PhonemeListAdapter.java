/*
 * Feeds a RecyclerView from one of two lists. When speeches is non-null, every row is a speech
 * row. Otherwise each phonemes entry becomes an item row, and each null entry becomes a separator
 * line row. Bottom dividers are hidden on the last row and on an item directly before a separator.
 * A null context makes the adapter report no rows, so nothing is inflated.
 */
package app.wordgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.model5.LanguageEntry;
import app.model5.NamedId;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class PhonemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null entries mark separator rows. This list is read only when speeches is null.
     */
    public final ArrayList<NamedId> phonemes;
    /**
     * When non-null, it decides the row count and every view type on its own.
     */
    public final ArrayList<LanguageEntry> speeches;

    public Context context;
    public LayoutInflater inflater;
    public ItemListener listener;

    /**
     * These values are returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public final int TYPE_ITEM = 1;
    public final int TYPE_LINE = 2;
    public final int TYPE_SPEECH = 3;

    /**
     * The inflater is created only from a non-null context. getItemCount returns 0 in that case,
     * so onCreateViewHolder never runs with a null inflater.
     */
    public PhonemeListAdapter(Context context, ArrayList<NamedId> phonems, ArrayList<LanguageEntry> speeches) {
        this.phonemes = phonems;
        this.speeches = speeches;
        if (context != null) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * Method to get the item count
     *
     * @return item count
     */
    @Override
    public int getItemCount() {
        // Speeches take precedence over phonemes for the count, matching getItemViewType.
        if(context==null) {
            return 0;
        } else {
            if (speeches != null) {
                return speeches.size();
            } else {
                return phonemes.size();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, phonemes [a, b, null, c] give ITEM, ITEM, LINE, ITEM.
        if (speeches != null) {
            return TYPE_SPEECH;

        } else if(phonemes.get(position) == null) {
            return TYPE_LINE;

        } else {
            return TYPE_ITEM;

        }
    }

    /**
     * Method to bind view with RecyclerView
     *
     * @param holder   ViewHolder
     * @param position Item position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_ITEM:
                PhonemeViewHolder viewHolder = (PhonemeViewHolder) holder;
                viewHolder.getSoundImage().setBackground(ContextCompat.getDrawable(context, R.drawable.ic_sound_small));
                viewHolder.getPhonemeText().setText(phonemes.get(position).getName());
                // Dims the row to 0.666 while pressed or dragged and restores 1.0 on any other
                // action, such as up or cancel. Returning false leaves the event to other
                // handlers, such as click.
                viewHolder.getContainer().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                v.setAlpha(0.666f);
                                break;

                            default:
                                v.setAlpha(1.0f);
                                break;
                        }
                        return false;
                    }
                });

                // With [a, b, null, c]: b hides its line because a separator follows, c hides it
                // as the last row, and a keeps it.
                if(position == phonemes.size() - 1) {
                    viewHolder.getBottomLine().setVisibility(View.INVISIBLE);
                } else if(position + 1 < phonemes.size() && phonemes.get(position + 1) == null) {
                    viewHolder.getBottomLine().setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.getBottomLine().setVisibility(View.VISIBLE);
                }

                // The tag holds the bound position, so it changes whenever the holder is rebound.
                viewHolder.getContainer().setTag(position);
                viewHolder.getSoundImage().setVisibility(View.GONE);
                break;

            case TYPE_LINE:
                PhonemeViewHolder lineViewHolder = (PhonemeViewHolder) holder;

                // Only the last row hides its divider.
                if(phonemes != null && position == phonemes.size() - 1) {
                    lineViewHolder.getBottomLine().setVisibility(View.INVISIBLE);
                } else {
                    lineViewHolder.getBottomLine().setVisibility(View.VISIBLE);
                }
                break;

            case TYPE_SPEECH:
                SpeechViewHolder speechViewHolder = (SpeechViewHolder) holder;

                // Enabled entries show the translated name in the highlight colour. Others show
                // the plain name in black.
                if(speeches.get(position).isEnabled()) {
                    speechViewHolder.getSpeechText().setTextColor(context.getResources().getColor(R.color.words_speech_true_color));
                    speechViewHolder.getSpeechText().setText(speeches.get(position).getTranslatedName());
                } else {
                    speechViewHolder.getSpeechText().setTextColor(context.getResources().getColor(R.color.black));
                    speechViewHolder.getSpeechText().setText(speeches.get(position).getName());
                }

                if(position == speeches.size() - 1) {
                    speechViewHolder.getBottomLine().setVisibility(View.INVISIBLE);
                } else {
                    speechViewHolder.getBottomLine().setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Method to create ViewHolder of item
     *
     * @param parent   Parent Layout
     * @param viewType Item Type
     * @return new RecyclerView.ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_ITEM:
                viewHolder = new PhonemeViewHolder(inflater.inflate(R.layout.item_vocabular_phoneme, parent, false));
                break;

            case TYPE_SPEECH:
                viewHolder = new SpeechViewHolder(inflater.inflate(R.layout.item_vocabular_speach, parent, false));
                break;

            // Any unknown view type also falls through to the separator layout.
            case TYPE_LINE:
            default:
                viewHolder = new PhonemeViewHolder(inflater.inflate(R.layout.line_phoneme_layout, parent, false));
                break;
        }

        return viewHolder;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public interface ItemListener {
    }

    /**
     * Looks up its views once, when inflated, and serves them to onBindViewHolder through getters.
     * Separator rows reuse this holder with their own layout.
     */
    public static class PhonemeViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextViewCustom phonemeText;
        public final View bottomLine;
        public final ImageView soundImage;

        public PhonemeViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.phonemeContainer);
            phonemeText = itemView.findViewById(R.id.phonem_txt);
            bottomLine = itemView.findViewById(R.id.line_bottom);
            soundImage = itemView.findViewById(R.id.sound_img);
        }

        public View getBottomLine() {
            return bottomLine;
        }

        public TextViewCustom getPhonemeText() {
            return phonemeText;
        }

        public RelativeLayout getContainer() {
            return container;
        }

        public ImageView getSoundImage() {
            return soundImage;
        }
    }

    /**
     * Holder for speech rows. It caches the text and bottom divider that onBindViewHolder updates.
     */
    public static class SpeechViewHolder extends RecyclerView.ViewHolder {

        public final TextViewCustom speechText;
        public final View bottomLine;
        public final RelativeLayout container;

        public SpeechViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.speachContainer);
            speechText = itemView.findViewById(R.id.speach_txt);
            bottomLine = itemView.findViewById(R.id.line_bottom);
        }

        public View getBottomLine() {
            return bottomLine;
        }

        public TextViewCustom getSpeechText() {
            return speechText;
        }
    }
}

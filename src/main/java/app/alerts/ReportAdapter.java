/*
 * Shows ReportItem rows in a RecyclerView and lets each row play its sound, show its image, or be
 * passed to a ReportClickListener. Because getItemViewType returns the position itself,
 * onCreateViewHolder receives a position and looks up that item's getType() to choose the layout.
 * The adapter-wide mode picks the description layout, the sound call and the image source.
 * onBindViewHolder then fills only the views that the chosen layout provides.
 */
package app.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.holders.WordViewHolder;
import report.ReportItem;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.AssetFiles;
import app.util.SoundPlayer;

/**
 * Adapter over a list of ReportItem rows. The layout of each row is chosen by the item's getType()
 * value, and the click behavior depends on the adapter-wide mode.
 */
public class ReportAdapter extends RecyclerView.Adapter<WordViewHolder> {
    public LayoutInflater inflater;
    public ArrayList<ReportItem> items;
    public Context context;
    public ReportClickListener listener;
    /**
     * Read by the layout choice for type 0, the sound button and the image loader; the code
     * branches on the values 1, 2 and 3.
     */
    public int mode;
    /**
     * One player is created per adapter and shared by every row's sound button.
     */
    public SoundPlayer soundPlayer;

    public ReportAdapter(Context context, int mode, ArrayList<ReportItem> items) {
        this.context = context;
        this.mode = mode;
        this.items = items;
        inflater = LayoutInflater.from(context);
        soundPlayer = new SoundPlayer(context);
    }

    public interface ReportClickListener {

        /**
         * Receives the row's adapter position as read at click time, together with its item.
         */
        void onItemClick(final int position, final ReportItem item);
    }

    public void setListener(ReportClickListener listener) {
        this.listener = listener;
    }


    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // getItemViewType returns the position, so the layout depends on the item's own type
        int viewType = items.get(position).getType();

        // Type 0 picks a description layout by mode: 3 for phrases, 2 for words, anything else for
        // the alphabet. Types 9 and 15 use the else layout, 7, 11 and 14 the sound layout, 8 the
        // image layout, and every other type the text layout.
        switch (viewType) {
            case 0:
                int id;

                if (mode == 3) {
                    id = R.layout.report_adapter_item_description_phrases_layout;
                } else if (mode == 2) {
                    id = R.layout.report_adapter_item_description_words_layout;
                } else {
                    id = R.layout.report_adapter_item_description_alphabet_layout;
                }

                return new WordViewHolder(inflater.inflate(id, parent, false));
            case 9:
            case 15:
                return new WordViewHolder(inflater.inflate(R.layout.report_adapter_item_else_layout, parent, false));
            case 11:
            case 7:
            case 14:
                return new WordViewHolder(inflater.inflate(R.layout.report_adapter_item_sound_layout, parent, false));
            case 8:
                return new WordViewHolder(inflater.inflate(R.layout.report_adapter_item_image_layout, parent, false));
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 10:
            case 12:
            case 13:
            default:
                return new WordViewHolder(inflater.inflate(R.layout.report_adapter_item_text_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(WordViewHolder holder, int position) {
        final ReportItem item = items.get(holder.getAdapterPosition());

        // Each view exists only in some layouts; a null getter means the row's layout lacks that
        // view, so the field is skipped.
        if (holder.getAlphabetLetterText() != null) {
            holder.getAlphabetLetterText().setText(item.getTitle());
        }

        if (holder.getFormalText() != null) {
            holder.getFormalText().setText(item.getSubtitle());
        }

        if (holder.getAddressingText() != null) {
            holder.getAddressingText().setText(item.getAddressing());
        }

        if (holder.getDescriptionText() != null) {
            holder.getDescriptionText().setText(item.getTitle());
            holder.getSynonymsLayout().setVisibility(item.getSynonyms() == null ? View.GONE : View.VISIBLE);

            // With no synonyms the synonyms block is hidden; otherwise it is shown with the
            // synonyms text.
            if (item.getSynonyms() == null) {
                holder.getSynonymsLayout().setVisibility(View.GONE);
            } else {
                holder.getSynonymsLayout().setVisibility(View.VISIBLE);
                holder.getSynonymsText().setText(item.getSynonyms());
            }
        }

        if (holder.getTitleText() != null) {
            holder.getTitleText().setText(item.getText());
        }

        if (holder.getItemText() != null) {
            holder.getItemText().setTextHtml(item.getHtml());
        }

        if (holder.getSoundButton() != null) {
            new ClickHelper(holder.getSoundButton(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Mode 1 plays through playSound with AppUtils.getLanguageId2 and the "r_"
                    // prefix; any other mode passes the mode and item id to play at volume 1.0f.
                    if (mode == 1) {
                        soundPlayer.playSound(AppUtils.getLanguageId2(context), 1, "r_", item.getId(), 1.0f, 0L);
                    } else {
                        soundPlayer.play(mode, item.getId(), 1.0f);
                    }
                    return false;
                }
            });
        }

        if (holder.getImage() != null) {
            // The bitmap is looked up by the adapter's mode and the item id.
            holder.getImage().setImageBitmap(AssetFiles.loadBitmap(context, mode, item.getId()));
        }

        if (holder.getReportButton() != null) {
            new ClickHelper(holder.getReportButton(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder.getAdapterPosition(), item);
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each position its own view type, so RecyclerView reuses a
        // holder only for the same position, and onCreateViewHolder can map the type back through
        // items.get(position).
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

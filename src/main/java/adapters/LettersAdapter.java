/*
 * Binds string letters to buttons in a RecyclerView and asks a LetterStateProvider how each button
 * should look and react. Binding dims locked letters. A tap reads the state again, flashes the
 * button through ButtonsController unless the letter is locked, and then passes the position to
 * the LetterClickListener. The caller owns both the list and the state, and setItems or refresh
 * rebinds every button after either changes.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.util.ButtonsController;

/**
 * The letter buttons of the listen-and-write-phrases game. On a tap the LetterStateProvider says
 * what the letter is now (1 input locked, 2 the letter of the next blank, 3 another letter); the
 * button flashes accordingly and the LetterClickListener is told. caseMode 1 shows upper case.
 */
public class LettersAdapter extends RecyclerView.Adapter<LettersAdapter.ViewHolder> {

    public interface LetterClickListener {
        void onLetterClick(View view, int position);
    }

    public interface LetterStateProvider {
        int getState(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom letter;

        public ViewHolder(View itemView) {
            super(itemView);
            letter = itemView.findViewById(R.id.letter_text);
        }
    }

    public final Context context;
    public ArrayList<String> items;
    public final ButtonsController buttons;
    public final int itemWidth;
    /**
     * Value 1 means upper case; any other value, including the default 0, means lower case.
     */
    public int caseMode;
    public LetterClickListener clickListener;
    public LetterStateProvider stateProvider;

    public LettersAdapter(Context context, ArrayList<String> items, View buttonsContainer, int itemWidth) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount can always read a size.
        this.items = items != null ? items : new ArrayList<String>();
        // A container that is not a RelativeLayout is passed to ButtonsController as null.
        this.buttons = new ButtonsController(context, buttonsContainer instanceof RelativeLayout ? (RelativeLayout) buttonsContainer : null);
        this.itemWidth = itemWidth;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCaseMode(int caseMode) {
        this.caseMode = caseMode;
    }

    public void setClickListener(LetterClickListener listener) {
        clickListener = listener;
    }

    public void setStateProvider(LetterStateProvider provider) {
        stateProvider = provider;
    }

    /**
     * Rebinds every button so that new states from the provider, such as a newly locked input,
     * show up.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_game_letter, parent, false);
        if (itemWidth > 0) {
            view.setMinimumWidth(itemWidth);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String text = items.get(position);
        holder.letter.setText(caseMode == 1 ? text.toUpperCase() : text.toLowerCase());
        // Without a provider every letter counts as state 3, so nothing is dimmed and every tap
        // flashes as wrong.
        int state = stateProvider != null ? stateProvider.getState(position) : 3;
        // Locked letters draw at half opacity but still take taps.
        holder.itemView.setAlpha(state == 1 ? 0.5f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAbsoluteAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The state is read again at tap time, because the provider's answer may have
                // changed since binding.
                int state = stateProvider != null ? stateProvider.getState(position) : 3;
                // State 2 flashes right. Any other value except 1, such as 3, flashes wrong. State
                // 1 gets no flash.
                if (state != 1) {
                    buttons.animateButton(v, 1, state == 2 ? ButtonsController.STATE_RIGHT : ButtonsController.STATE_WRONG);
                }
                // The listener is told after the flash starts, in every state including locked.
                if (clickListener != null) {
                    clickListener.onLetterClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

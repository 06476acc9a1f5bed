/*
 * Holds letters as strings and binds them to buttons in a RecyclerView, serving two kinds of
 * caller with different listeners. One constructor takes characters and a minimum button width.
 * The other takes MediaItem letters and copies their upper- or lower-case form. Both fill the
 * adapter's own list. Each bound button reports press-down to the three-argument
 * LetterClickListener and a completed tap to both listeners, using the position read when the
 * event happens.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.MediaItem;

/**
 * The letter buttons of the write games (characters) and of the alphabet fill-the-blank game
 * (letters of the alphabet). A touch reports action 0 and a tap action 1 to the LetterClickListener;
 * the alphabet game only hears the taps.
 */
public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.ViewHolder> {

    /**
     * action is 0 on press-down and 1 on a completed tap.
     */
    public interface LetterClickListener {
        void onLetterClick(View view, int action, int position);
    }

    public interface OnLetterClickListener {
        void onLetterClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom letter;

        public ViewHolder(View itemView) {
            super(itemView);
            letter = itemView.findViewById(R.id.letter_text);
        }
    }

    public final Context context;
    /**
     * The adapter's own copy, so later changes to the list passed in do not show here.
     */
    public final ArrayList<String> letters = new ArrayList<>();
    /**
     * Minimum button width in pixels. The MediaItem constructor sets 0, which means no minimum.
     */
    public final int itemWidth;
    public final boolean uppercase;
    public LetterClickListener letterClickListener;
    public OnLetterClickListener onLetterClickListener;

    public LetterAdapter(Context context, ArrayList<Character> letters, int itemWidth, boolean uppercase) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.uppercase = uppercase;
        for (Character c : letters) {
            this.letters.add(String.valueOf(c));
        }
    }

    /**
     * The case is picked here from uppercase and applied again on every bind.
     */
    public LetterAdapter(Context context, ArrayList<MediaItem> letters, boolean uppercase) {
        this.context = context;
        this.itemWidth = 0;
        this.uppercase = uppercase;
        for (MediaItem letter : letters) {
            this.letters.add(String.valueOf(uppercase ? letter.getUpperCase() : letter.getLowerCase()));
        }
    }

    public void setLetterClickListener(LetterClickListener listener) {
        letterClickListener = listener;
    }

    /**
     * Does the same as setLetterClickListener. Which setOnLetterClickListener overload runs
     * depends on the static type of the argument.
     */
    public void setOnLetterClickListener(LetterClickListener listener) {
        letterClickListener = listener;
    }

    public void setOnLetterClickListener(OnLetterClickListener listener) {
        onLetterClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_game_letter, parent, false);
        if (itemWidth > 0) {
            view.setMinimumWidth(itemWidth);
        }
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String text = letters.get(position);
        // For letters from the character constructor, this is the only place their case is set.
        holder.letter.setText(uppercase ? text.toUpperCase() : text.toLowerCase());
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only press-down is reported here. Release and cancel are not.
                if (event.getAction() == MotionEvent.ACTION_DOWN && letterClickListener != null) {
                    letterClickListener.onLetterClick(v, 0, holder.getAbsoluteAdapterPosition());
                }
                // Returning false leaves the event unconsumed, so the view still processes it and
                // the click listener below fires on release.
                return false;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAbsoluteAdapterPosition();
                // Skips taps on a holder that is being removed or has no adapter position.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Both listeners may be set, and each gets the tap; the three-argument listener is
                // called first.
                if (letterClickListener != null) {
                    letterClickListener.onLetterClick(v, 1, position);
                }
                if (onLetterClickListener != null) {
                    onLetterClickListener.onLetterClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return letters.size();
    }
}

/*
 * Feeds SpokenWord entries to a list view in the order of the caller's list. getView reuses a
 * recycled row when one is given, sets its text, and picks its background from the entry's match
 * value.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import ruledata.SpokenWord;

/**
 * What the speech recognizer heard for a word, newest first; a match shows on the right colour,
 * a miss on the wrong colour.
 */
public class SpokenWordsAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<SpokenWord> words;

    public SpokenWordsAdapter(Context context, ArrayList<SpokenWord> words) {
        this.context = context;
        this.words = words;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay attached to a word when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so text and background are both set every time to clear any
        // earlier row state.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.alphabet_word_item, parent, false);
        TextViewCustom text = view.findViewById(R.id.word_txt);
        text.setText(words.get(position).getText());
        // Only a match value of 1 counts as a match; 0 or any other value gets the wrong
        // background.
        view.setBackgroundResource(words.get(position).getMatch() == 1 ? R.drawable.rectangle_background_true : R.drawable.rectangle_background_wrong);
        return view;
    }
}

/*
 * A list adapter for popup rows built from PopupItem. getView picks a layout by each item's own
 * type: 1 shows a count, 2 a percentage with a progress bar, 3 a seek bar that changes the hosting
 * activity's size factor, 4 a count with an optional icon, and any other type a plain row. Every
 * row gets its title, and the last row hides its divider. Type 3 needs the context to be an
 * AbstractActivity.
 */
package app.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model4.PopupItem;
import app.util.AppUtils;

public class PopupItemAdapter extends BaseAdapter {

    private ArrayList<PopupItem> items;
    private Context context;
    private LayoutInflater inflater;
    private int itemType;

    public PopupItemAdapter(Context context, int ItemType, ArrayList<PopupItem> items) {
        this.context = context;
        itemType = ItemType;
        this.items = items;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows a position, not an item, when the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View root;
        final PopupItem item = items.get(i);
        final int type = items.get(i).getType();

        switch (type) {
            case 1:
                root = inflater.inflate(R.layout.popup_item_top_sub, viewGroup, false);
                TextViewCustom countItem = root.findViewById(R.id.countItem);
                countItem.setText(item.getValue());
                break;
            case 2:
                root = inflater.inflate(R.layout.popup_item_progress, viewGroup, false);
                TextViewCustom countProgress = root.findViewById(R.id.countItem);
                ProgressBar score_progress = root.findViewById(R.id.game_progress);
                score_progress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.game_progress_drawable));
                // A progress of 0..1 becomes a whole percent, truncated by the cast: 0.456 gives
                // 45 and the text "45%".
                int currentProgress = (int) (item.getProgress() * 100);
                countProgress.setText(currentProgress + "%");
                score_progress.setProgress(currentProgress);
                break;
            case 3: {
                root = inflater.inflate(R.layout.popup_item_slow_play, viewGroup, false);
                final SeekBar seekBar = root.findViewById(R.id.seekBar);
                seekBar.setThumb(ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_round));
                seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(context, R.color.popup_text_color), android.graphics.PorterDuff.Mode.MULTIPLY);
                // This cast throws ClassCastException unless the adapter was built with an
                // AbstractActivity context.
                float currentLevel = ((AbstractActivity) context).getSizeFactor();
                final ImageView melcImage = root.findViewById(R.id.imageView2);
                // seek bar progress 0..100 maps to a size factor of 0.4..2.0
                int pogress = Math.round((currentLevel * 100 - 40) / 1.6f);
                seekBar.setProgress(pogress);
                melcImage.setImageResource(getMelcResource(pogress));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        // The image follows the thumb while it is dragged, but the size factor
                        // changes only when the touch ends.
                        melcImage.setImageResource(getMelcResource(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Progress 38 gives (40 + 60.8) / 100 = 1.008, so a factor of exactly 1.0
                        // does not survive a round trip through the bar.
                        float factor = (40 + seekBar.getProgress() * 1.6f) / 100;
                        ((AbstractActivity) context).setSizeFactor(factor);
                    }
                });

                break;
            }
            case 4:
                root = inflater.inflate(R.layout.popup_item_achievements, viewGroup, false);
                TextViewCustom countAchieve = root.findViewById(R.id.countItem);
                ImageView image = root.findViewById(R.id.value_image);
                countAchieve.setText(item.getValue());
                // -1 means no icon; any other id is shown and made visible.
                if(item.getIconResId()!=-1){
                    image.setImageResource(item.getIconResId());
                    image.setVisibility(View.VISIBLE);
                }
                break;
            default:
                root = inflater.inflate(R.layout.popup_item_top_sub, viewGroup, false);
                break;
        }
        TextViewCustom sub = root.findViewById(R.id.nameItem);
        sub.setText(item.getTitle());
        // Hiding the divider on the last row leaves no line below the final entry.
        if (i == getCount() - 1) {
            View divider = root.findViewById(R.id.viewline);
            divider.setVisibility(View.GONE);
        }

        return root;
    }


    /**
     * Splits progress 0..100 into images 1..4: 38 / 25 = 1.52 rounds to 2, giving "melc_2"; 10
     * rounds to 0 and is raised to 1; 100 gives 4.
     */
    private int getMelcResource(float progress) {
        int index = Math.round(progress / 25.0f);
        if (index <= 0)
            index = 1;

        return AppUtils.getDrawableId(context, "melc_" + index);
    }
}

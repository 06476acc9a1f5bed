/*
 * Looks up the views of one topic row once, in the constructor, and exposes them through getters
 * for the adapter's binding code. Every field except container is final, so each of those
 * references is fixed at construction. The row has two image and progress pairs, a general one and
 * an alphabet one, plus a ViewSwitcher, which shows one of its two child views at a time.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;
import com.norvotix.widgets.textview.TextViewCustom;

public class TopicViewHolder extends RecyclerView.ViewHolder {
    /**
     * This is the only non-final field, so it can be reassigned after construction, unlike the
     * others.
     */
    public RelativeLayout container;
    public final ConstraintLayout backContainer;
    public final ImageView image;
    public final ImageView alphabetImage;
    public final ImageView hexImage;
    public final ImageView bottomImage;
    public final CircleProgressBar waveProgress;
    public final CircleProgressBar alphabetProgress;
    public final ViewSwitcher switcher;
    public final LinearLayout subitemsContainer;
    public final TextViewCustom titleText;


    /**
     * Lookups search only this row's views. sub_image is also an ID in the subtopic cell, and here
     * it resolves to the image inside the topic row.
     */
    public TopicViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.topicContainer);
        hexImage = itemView.findViewById(R.id.topic_hex_img);
        switcher = itemView.findViewById(R.id.topicSwitcher);
        // A missing ID leaves a final field null for the life of the holder, because it cannot be
        // assigned again.
        image = itemView.findViewById(R.id.sub_image);
        alphabetImage = itemView.findViewById(R.id.sub_image_alphabet);
        bottomImage = itemView.findViewById(R.id.bottom_topic);
        backContainer = itemView.findViewById(R.id.topicBackContainer);
        titleText = itemView.findViewById(R.id.topic_title_txt);
        // waveProgress and alphabetProgress are separate bars, so binding code must pick the one
        // that fits the row.
        waveProgress = itemView.findViewById(R.id.waveProgress);
        alphabetProgress = itemView.findViewById(R.id.progressAlphabet);
        // The linear container holds the child views the adapter adds under this topic.
        subitemsContainer = itemView.findViewById(R.id.containerSubitems);
    }

    public ConstraintLayout getBackContainer() {
        return backContainer;
    }

    public ImageView getBottomImage() {
        return bottomImage;
    }

    public LinearLayout getSubitemsContainer() {
        return subitemsContainer;
    }

    public ImageView getImage() {
        return image;
    }

    public ImageView getAlphabetImage() {
        return alphabetImage;
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public CircleProgressBar getWaveProgress() {
        return waveProgress;
    }

    public CircleProgressBar getAlphabetProgress() {
        return alphabetProgress;
    }

    public ImageView getHexImage() {
        return hexImage;
    }

    public ViewSwitcher getSwitcher() {
        return switcher;
    }

    public TextViewCustom getTitleText() {
        return titleText;
    }

}

/*
 * Looks up the views of one subtopic cell once, in the constructor, so binding code reads fields
 * instead of repeating the ID searches. SubtopicGroupViewHolder also wraps it around a single cell
 * inside a row. Because findViewById searches only the given view's descendants, each wrapper
 * binds to its own cell even though every cell reuses the same view IDs.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.circleProgressDownloader.CircleProgressBar;
import com.norvotix.widgets.textview.TextViewCustom;

public class SubtopicViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fields are not final and hold null for any ID the inflated layout does not contain.
     */
    public ConstraintLayout container;
    public ConstraintLayout progressContainer;
    public ImageView image;
    public ImageView hexImage;
    public ImageView lockedImage;
    public CircleProgressBar progressBar;
    public TextViewCustom titleText;
    public TextViewCustom examplesText;


    /**
     * The constructor only looks up views. Callers set the content when binding.
     */
    public SubtopicViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.subtopicView);

        hexImage = itemView.findViewById(R.id.sub_hex_img);
        progressBar = itemView.findViewById(R.id.subtopicProgress);
        image = itemView.findViewById(R.id.sub_image);

        titleText = itemView.findViewById(R.id.sub_title_txt);
        examplesText = itemView.findViewById(R.id.sub_examples_txt);
        // The progress container and the progress bar are looked up separately, so the whole
        // container can be changed apart from the bar inside it.
        progressContainer = itemView.findViewById(R.id.progressContainer);

        lockedImage = itemView.findViewById(R.id.locked_img);

    }

    public ConstraintLayout getContainer() {
        return container;
    }

    public CircleProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getImage() {
        return image;
    }

    public ImageView getLockedImage() {
        return lockedImage;
    }

    public ConstraintLayout getProgressContainer() {
        return progressContainer;
    }

    public ImageView getHexImage() {
        return hexImage;
    }

    public TextViewCustom getTitleText() {
        return titleText;
    }

    public TextViewCustom getExamplesText() {
        return examplesText;
    }

}

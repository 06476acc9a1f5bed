package app.review2;

/**
 * The options popup of the review by time and of the battery review: how many items one review
 * holds. Back runs the reset callback (the review screen reads the new count) and closes it.
 */
public class LevelReviewFragment extends ItemsPerReviewFragment2 {

    public ItemsPerReviewFragment2 getItemsFragment() {
        return this;
    }

    public void onBackRequested() {
        onResetRequested();
    }
}

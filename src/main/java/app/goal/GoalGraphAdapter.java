/*
 * Draws a horizontal bar graph of GoalDay entries in a RecyclerView. Each item gets the fixed
 * width passed in, a tint when it is the current day, its label, and an end line only on the last
 * item. At each bind, the bar height is animated from the entry's progress to its value, scaled by
 * a maximum height taken from the graph dimension. The adapter never updates progress, so
 * rebinding a recycled item replays the same animation.
 */
package app.goal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class GoalGraphAdapter extends RecyclerView.Adapter<GoalBarViewHolder> {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<GoalDay> items;
    public int maxBarHeight;
    /**
     * Pixel width applied to every item's root container, so all bars share one width however the
     * layout file sizes them.
     */
    public int itemWidth;

    public GoalGraphAdapter(Context context, ArrayList<GoalDay> items, int itemWidth) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;
        // The tallest bar is 80% of the graph height, with the result truncated to int. For
        // example, a 200 px dimension gives a 160 px maximum, and an entry value of 0.5 then gives
        // an 80 px bar.
        this.maxBarHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.graph_goal_height) * 0.8f);
    }

    @Override
    public GoalBarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.goal_adapter_item_layout, parent, false);
        return new GoalBarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoalBarViewHolder holder, int position) {
        final GoalDay entry = items.get(holder.getAdapterPosition());
        final View bar = holder.barView;

        //set item width
        RecyclerView.LayoutParams containerParams = ((RecyclerView.LayoutParams)holder.parentContainer.getLayoutParams());
        // Recycled holders keep their old layout params, so the width is written again at every
        // bind.
        containerParams.width = itemWidth;
        holder.parentContainer.setLayoutParams(containerParams);

        //apply current day color
        int colorId = (entry.isCurrentDay()) ? R.color.goal_graph_bar_current_day_color : R.color.transparent;
        // Both branches set a color so that a recycled view that last showed the current day loses
        // its tint.
        holder.itemContainer.setBackgroundColor(context.getResources().getColor(colorId));

        //set day text
        holder.dayText.setText(entry.getLabel());

        //set last item end line visible
        holder.endLine.setVisibility((holder.getAdapterPosition() == (items.size() - 1)) ? View.VISIBLE : View.INVISIBLE);

        //apply bar color
        int backgroundId = (entry.isHighlighted()) ? R.drawable.goal_graph_top_background : R.drawable.goal_graph_top_alpha_background;
        // highlighted picks the solid top drawable, and any other entry gets the alpha variant.
        holder.barView.setBackground(ContextCompat.getDrawable(context, backgroundId));

        //animate bar value
        animateBar(bar, entry.getProgress(), entry.getValue());
    }

    public final void animateBar(final View bar, final float start, final float end)
    {
        // Fractions become pixel heights by truncation, e.g. 160 * 0.33 = 52.8 gives 52 px.
        final int startHeightValue = (int) (maxBarHeight * start);
        final int endHeightValue = (int) (maxBarHeight * end);

        new StringBuilder().append(maxBarHeight).append(" ").append(start).append(" ").append(end).append(" ").append(endHeightValue);
        // Made visible first because a recycled bar may have been hidden when an earlier animation
        // ended at zero.
        bar.setVisibility(View.VISIBLE);
        // Equal start and end skip the animator and set the final height at once.
        if (start != end)
        {
            ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeightValue, endHeightValue);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    int animatedValue = (int) animation.getAnimatedValue();
                    // The cast requires the bar's parent to be a ConstraintLayout; any other
                    // parent throws ClassCastException at the first frame.
                    ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) bar.getLayoutParams();
                    layoutParams.height = animatedValue;
                    bar.setLayoutParams(layoutParams);
                    new StringBuilder().append("h: ").append(animatedValue);
                }
            });

            heightAnimator.addListener(new Animator.AnimatorListener()
            {

                @Override
                public void onAnimationStart(Animator animator)
                {

                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // A bar ending at zero is hidden rather than left as an empty view; visibility
                    // is restored at the next animateBar call.
                    if (end == 0)
                    {
                        bar.setVisibility(View.INVISIBLE);
                    } else
                    {
                        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) bar.getLayoutParams();
                        // Writes the exact target height once more after the last frame.
                        layoutParams.height = endHeightValue;
                        bar.setLayoutParams(layoutParams);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {

                }
            });

            heightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // Runs for 300 ms, easing in and out.
            heightAnimator.setDuration(300);
            heightAnimator.start();
        } else
        {
            // Same parent-type requirement as the animated path.
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) bar.getLayoutParams();
            layoutParams.height = endHeightValue;
            bar.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

/*
 * Shows LessonItem rows whose stage decides the trailing widget. Stage 0 shows a checkbox bound to
 * the item's locked flag, stage 1 a looping loading animation, stage 2 nothing, and any other
 * stage a cloud image. Toggling a stage-0 checkbox, directly or through a row tap, stores the new
 * locked value and calls the registered listener with the holder and its position. updateItem
 * re-places a changed item in the shared items list using its completed stage and its key's place
 * in orderIds, and sends matching change notifications; the search helpers scan items front to
 * back.
 */
package app.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.animation.FrameAnimation;
import androidx.core.content.ContextCompat;
import app.model.LessonItem;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.viewholder.TransferItemHolder;

public class TransferProgressAdapter extends RecyclerView.Adapter<TransferItemHolder> {

    public Context context;
    public ArrayList<LessonItem> items;
    public ArrayList<Integer> orderIds;
    public LayoutInflater inflater;
    public OnProgressItemClickListener listener;

    public TransferProgressAdapter(Context context, ArrayList<LessonItem> items, ArrayList<Integer> ids) {
        this.context = context;
        this.items = items;
        this.orderIds = ids;
        this.inflater = LayoutInflater.from(this.context);
    }

    // Position of the first item whose completed stage is 0, or -1.
    public final int findFirstUnsetIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCompletedStage() == 0) {
                return i;
            }
        }
        return -1;
    }

    // First item of the same completed stage that comes later in orderIds; stage 3 falls back to the first stage 0 item.
    public final int findInsertIndex(int key, int completedStage) {
        // indexOf gives -1 for a key missing from orderIds, and then any same-stage item whose key
        // is listed counts as later. Example: with orderIds [5, 9, 2] and stage-1 items keyed 5
        // then 2, key 9 at stage 1 has order index 1; key 5 has 0 and is passed over, key 2 has 2,
        // so that item's position is returned.
        int neworderId = orderIds.indexOf(key);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCompletedStage() == completedStage) {
                if (orderIds.indexOf(items.get(i).getKey()) > neworderId) {
                    return i;
                }
            }
        }
        // Only stage 3 has the fallback; other stages with no later item return -1, and updateItem
        // then appends.
        if (!items.isEmpty()) {
            if (completedStage == 3) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getCompletedStage() == 0) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first item with the given key, or -1 when none matches.
     */
    public final int indexOfId(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getKey() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, so changes made through it bypass the adapter's notifications.
     */
    public ArrayList<LessonItem> getItems() {
        return items;
    }

    @Override
    public TransferItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransferItemHolder(inflater.inflate(R.layout.transfer_item_adapter_progress_layout, parent, false));
    }

    @Override
    public void onViewRecycled(TransferItemHolder holder) {
        super.onViewRecycled(holder);
        // The looping loading animation ends with the row it was started for.
        holder.getStatusView().clearAnimation();
    }

    @Override
    public void onBindViewHolder(TransferItemHolder holder, int position) {
        LessonItem item = items.get(holder.getAdapterPosition());

        // The icon resource is set as the background; unit-2 items then get the theme tint on the
        // view's image drawable.
        holder.getIconView().setBackground(ContextCompat.getDrawable(context, item.getIconRes()));
        if (item.getUnit() == 2) {
            AppUtils.tintDrawableForTheme(context, holder.getIconView().getDrawable());
        }

        holder.getTitleView().setText(item.getTitle());
        holder.getSubtitleView().setText(item.getSubtitle());

        // Stage 0 shows the themed checkbox and hides the status view.
        if (item.getStage() == 0) {
            holder.getCheckBox().setVisibility(View.VISIBLE);

            Drawable d = ContextCompat.getDrawable(context,R.drawable.check_box_levels_drawable);
            holder.getCheckBox().setButtonDrawable(d);
            AppUtils.tintDrawableForTheme(context, d);

            // Clears the previous listener before setChecked, so restoring the locked state on a
            // recycled row does not write to another item or call the listener.
            holder.getCheckBox().setOnCheckedChangeListener(null);
            holder.getCheckBox().setChecked(item.isLocked());
            holder.getStatusView().setVisibility(View.INVISIBLE);
        } else {
            if (item.getStage() == 2) {
                holder.getCheckBox().setVisibility(View.GONE);
                holder.getStatusView().setVisibility(View.INVISIBLE);
            } else {
                holder.getCheckBox().setVisibility(View.GONE);
                holder.getStatusView().setVisibility(View.VISIBLE);
                if (item.getStage() == 1) {
                    startLoadingAnimation(holder.getStatusView());
                } else {
                    // Other stages stop the animation and drop the image frame it left before
                    // showing the cloud background.
                    holder.getStatusView().clearAnimation();
                    holder.getStatusView().setImageDrawable(null);
                    holder.getStatusView().setBackground(ContextCompat.getDrawable(context, R.drawable.image_cloud));
                    AppUtils.tintDrawableForTheme(context, holder.getStatusView().getDrawable());
                }
            }
        }

        // Unit-2 items with zero progress hide the stage-0 checkbox again, while the click
        // handlers below are still attached.
        if (item.getUnit() == 2) {
            if (item.getProgress() == 0) {
                if (item.getStage() == 0) {
                    holder.getCheckBox().setVisibility(View.GONE);
                }
            }
        }

        // Every row but the last shows its divider.
        if (holder.getAdapterPosition() != (getItemCount() - 1)) {
            holder.getDividerView().setVisibility(View.VISIBLE);
        } else {
            holder.getDividerView().setVisibility(View.INVISIBLE);
        }

        // Stage-0 rows toggle on a row tap as well as on the checkbox itself.
        if (item.getStage() == 0) {
            holder.itemView.setClickable(true);
            // A row tap flips locked and sets the checkbox to match; when the box changes state,
            // its listener below stores the same value again and calls the listener, so both paths
            // report.
            new ClickHelper(holder.itemView, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    ((LessonItem) getItemsOf(TransferProgressAdapter.this).get(holder.getAdapterPosition()))
                            .setLocked(!((LessonItem) getItemsOf(TransferProgressAdapter.this).get(holder.getAdapterPosition())).isLocked());
                    holder.getCheckBox().setChecked(((LessonItem) getItemsOf(TransferProgressAdapter.this).get(holder.getAdapterPosition())).isLocked());
                    return false;
                }
            });

            holder.getCheckBox().setClickable(true);
            holder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((LessonItem) getItemsOf(TransferProgressAdapter.this).get(holder.getAdapterPosition())).setLocked(isChecked);
                    // The listener receives the holder and its adapter position at the moment of
                    // the change.
                    if (getListenerOf(TransferProgressAdapter.this) != null) {
                        getListenerOf(TransferProgressAdapter.this).onItemClick(holder, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            // Other stages drop the row's touch listener and make the checkbox unclickable.
            holder.itemView.setOnTouchListener(null);
            holder.getCheckBox().setClickable(false);
        }
    }

    // Moves the item to its new place in the list, or appends it when no place is found.
    public void updateItem(LessonItem item) {
        // Looks up the old position by key before anything is removed.
        int currentIndex = indexOfId(item.getKey());

        // For unit-2 items, completed stage 3 goes to the front, and other stages go just before
        // the first item whose completed stage is 0, which is searched for after the item is taken
        // out.
        if (item.getUnit() == 2) {
            if (currentIndex != -1 && (currentIndex < items.size())) {
                items.remove(currentIndex);
                if (item.getCompletedStage() == 3) {
                    // Example: an item at 4 reaching stage 3 is removed, reinserted at 0 and
                    // reported as moved from 4 to 0, and then both positions are rebound.
                    if (currentIndex > 0) {
                        items.add(0, item);
                        notifyItemMoved(currentIndex, 0);
                        notifyItemChanged(0);
                        notifyItemChanged(currentIndex);
                    } else {
                        items.add(0, item);
                        notifyItemChanged(0);
                    }
                } else {
                    // Example: with items [A, B, C] and only C at completed stage 0, updating B at
                    // 1 removes it, which puts C at 1. That equals currentIndex, so B goes back to
                    // 1 and only that row is rebound.
                    int index = findFirstUnsetIndex();
                    if (index != -1) {
                        if (currentIndex != index) {
                            items.add(index, item);
                            notifyItemMoved(currentIndex, index);
                            notifyItemChanged(currentIndex);
                            notifyItemChanged(index);
                        } else {
                            items.add(currentIndex, item);
                            notifyItemChanged(currentIndex);
                        }
                    } else {
                        // When no stage-0 item is left, the item is appended and the whole list is
                        // refreshed.
                        items.add(item);
                        notifyDataSetChanged();
                    }
                }
            } else {
                // An item not yet in the list is appended, with a full refresh.
                items.add(item);
                notifyDataSetChanged();
            }
        } else {
            // The item is removed first, so findInsertIndex never finds the item itself.
            if (currentIndex != -1) {
                items.remove(currentIndex);
            }

            int index = findInsertIndex(item.getKey(), item.getCompletedStage());
            if (index != -1) {
                items.add(index, item);
                if (currentIndex != -1) {
                    notifyItemMoved(currentIndex, index);
                    notifyItemChanged(index);
                    notifyItemChanged(currentIndex);
                } else {
                    // A new item is reported as an insertion at its place.
                    notifyItemInserted(index);
                }
            } else {
                // When there is no later item of the same stage and no fallback applies, the item
                // is appended with a full refresh.
                items.add(item);
                notifyDataSetChanged();
            }
        }
    }

    public final void startLoadingAnimation(ImageView iconView) {
        if(iconView != null) {

            // Fades the view in once over 1000 ms while the FrameAnimation, built with
            // "loading_data" and 18, repeats forever at 1800 ms per cycle.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            Animation imageAnim = new FrameAnimation(context, iconView, "loading_data", 18);
            imageAnim.setDuration(1800);
            imageAnim.setRepeatCount(Animation.INFINITE);
            imageAnim.setInterpolator(new LinearInterpolator());

            // Passing false lets each animation keep its own interpolator instead of sharing the
            // set's.
            AnimationSet animationSet = new AnimationSet(false);

            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(imageAnim);

            // The set keeps running until clearAnimation is called, which onViewRecycled and the
            // non-loading status branch of onBindViewHolder do.
            iconView.startAnimation(animationSet);
        }
    }

    public void setListener(OnProgressItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the raw list type, so the click handlers cast its elements to LessonItem.
     */
    public static ArrayList getItemsOf(TransferProgressAdapter a) {
        return a.items;
    }
    public static OnProgressItemClickListener getListenerOf(TransferProgressAdapter a) {
        return a.listener;
    }

    public interface OnProgressItemClickListener {
        void onItemClick(TransferItemHolder holder, int position);
    }
}

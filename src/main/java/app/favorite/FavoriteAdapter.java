/*
 * Backs a RecyclerView of favorite items held in a caller-owned list, and mirrors each add,
 * remove, rename and reorder into FavoritesRepository before telling the view exactly which rows
 * changed. A static mode value drives binding. Mode 1 wires the row buttons to FavoriteListener
 * callbacks. Mode 2 lets a press on the options button start a drag, and swapItems saves each step
 * of it. Modes 3 and 4 turn a row tap into a selection toggle that reports the selected count.
 * Selection is stored on the items themselves, so the bulk operations read and clear it there, and
 * ItemHolder receives the drag start and end callbacks.
 */
package app.favorite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Collections;

import androidx.core.content.ContextCompat;
import app.db.course.CourseSyncTask;
import app.db.course.FavoritesRepository;
import app.favorites.FavoriteItem;
import app.review3.DragStartListener;
import app.review3.ItemSelectionListener;
import app.util.AppUtils;
import app.util.ClickHelper;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ItemHolder> {

    /**
     * Callbacks to the hosting screen. Button callbacks get the bound item and the position
     * captured when the row was last bound. The data callbacks fire after refreshData, addItem,
     * removeItem and removeSelected have updated the list.
     */
    public interface FavoriteListener {
        void onSeeVocabularyClicked(FavoriteItem item, int position);

        void onLearnClicked(FavoriteItem item, int position);

        void onUnitsClicked(FavoriteItem item, int position);

        void onOptionsClicked(FavoriteItem item, int position);

        /**
         * Fired only from a row tap in mode 3 or 4, with a count rebuilt by scanning every item.
         */
        void onSelectedCountChanged(int count);

        void onDataChanged();

        void onDataReloaded();

        void onDataRemoved();
    }

    /**
     * Null until setListener or ensureListenerHolder runs; each callback site checks it before
     * calling out.
     */
    public ListenerHolder listenerHolder;

    public static class ListenerHolder {
        public FavoriteListener listener;

        public ListenerHolder() {

        }
    }

    /**
     * Receives onStartDrag in mode 2; when null, rows bound in mode 2 get no drag touch listener.
     */
    public DragStartListener clickHandler;
    /**
     * The constructor stores the caller's list itself, so edits made here and by the caller act on
     * the same list.
     */
    public ArrayList<FavoriteItem> items;
    /**
     * Static, so every adapter instance and every holder reads one shared mode: 1 is normal, 2 is
     * ordering, and 3 and 4 make a row tap toggle selection.
     */
    public static int state = 1;
    /**
     * Applied in mode 2 to rows that are not selected while at least one row is.
     */
    public static float disabledAlpha = 0.6f;
    public LayoutInflater inflater;
    /**
     * Set by onItemSelected when a drag starts; -1 means unset.
     */
    public int selectedPosition = -1;
    /**
     * The last pair passed to swapItems; -1 means no swap since onItemClear last reset them.
     */
    public int fromPosition = -1, toPosition = -1;
    public final Context context;
    /**
     * The group this list shows; every repository write and reload uses it.
     */
    public int groupId;
    public FavoritesRepository storage;
    /**
     * Only its kind is read: kind 3 hides the options button in mode 1.
     */
    public FavoriteItem lastItem;

    /**
     * Builds its own FavoritesRepository from the context; the item list is not loaded here but
     * taken as given.
     */
    public FavoriteAdapter(@NonNull Context context, int groupId, @NonNull ArrayList<FavoriteItem> items, DragStartListener clickHandler, FavoriteItem lastItem) {
        this.context = context;
        this.groupId = groupId;
        this.items = items;
        this.clickHandler = clickHandler;
        this.storage = new FavoritesRepository(context);
        this.lastItem = lastItem;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Stops at the first unselected item; an empty list yields true because the loop never runs.
     */
    public boolean allSelected() {
        boolean result = true;

        for (FavoriteItem item : items) {
            if (!item.isSelected()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * An empty list yields false.
     */
    public final boolean anySelected() {
        boolean result = false;

        for (FavoriteItem item : items) {
            if (item.isSelected()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Only rows that change are rebound, each with the item as payload; the listener is not told
     * the new selected count.
     */
    public void selectAll() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isSelected()) {
                    items.get(i).setSelected(true);

                    notifyItemChanged(i, items.get(i));
                }
            }
        }
    }

    /**
     * The groupId parameter is separate from the field: both go to addVocabularyBatch, but the
     * reload always uses this adapter's own group.
     */
    public void refreshData(String courseId, int groupId, ArrayList<Integer> itemIds) {
        storage.addVocabularyBatch(courseId, this.groupId, groupId, itemIds);

        // Clearing and refilling keeps the same list object, so the caller's reference stays
        // valid.
        items.clear();

        items.addAll(storage.loadItems(courseId, this.groupId));

        notifyDataSetChanged();

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onDataReloaded();
        }
    }

    /**
     * Mode 1 clears every selection, while any other mode keeps selections as they are. Both
     * branches rebind every row so onBindViewHolder applies the new mode's wiring. Because state
     * is static, other adapters' rows take on the new mode the next time they bind.
     */
    public void setState(int newState) {
        state = newState;

        new StringBuilder().append("new State: ").append(newState);

        if (items != null) {
            if (newState == 1) { //Normal
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setSelected(false);

                    notifyItemChanged(i, items.get(i));
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    notifyItemChanged(i, items.get(i));
                }
            }
        }
    }

    public int getStateValue() {
        return state;
    }

    /**
     * Always returns 0.
     */
    public int addItem(String courseId, String meaning) {
        int choice = 0;

        // With an empty list the returned item goes straight in at row 0. Otherwise the whole list
        // is rebuilt from loadItems and rebound, so the new row's place comes from storage.
        if (items.isEmpty()) {
            items.add(storage.addGroupItem(courseId, groupId, meaning));

            notifyItemInserted(0);
        } else {
            storage.addGroupItem(courseId, groupId, meaning);

            items.clear();

            items.addAll(storage.loadItems(courseId, this.groupId));

            notifyDataSetChanged();
        }

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onDataChanged();
        }

        return choice;
    }

    /**
     * Kind 3 items are deleted through CourseSyncTask by table name, and all others through the
     * repository. onDataRemoved fires even when the position check skips the removal.
     */
    public void removeItem(FavoriteItem item, int position) {
        if (items != null && position < items.size()) {
            if (item.getKind() != 3) {
                storage.deleteItem(groupId, item);
            } else {
                CourseSyncTask syncTask = new CourseSyncTask(context);

                syncTask.deleteFavorite(item.getTableName());
            }

            items.remove(position);

            notifyItemRemoved(position);

            new StringBuilder().append(item.getTableName()).append(" ").append(position).append(" ").append(item.getItemId());
        }

        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onDataRemoved();
        }
    }

    /**
     * Walks backwards so a removal never shifts an index still to be visited. With rows 1 and 3 of
     * 5 selected, 3 goes first and index 1 still holds the right item. Kind 3 items leave the list
     * without any storage call.
     */
    public void removeSelected() {
        if (items != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).isSelected()) {
                    if (items.get(i).getKind() != 3) {
                        storage.deleteItem(groupId, items.get(i));
                    }

                    items.remove(items.get(i));

                    notifyItemRemoved(i);
                }
            }

            // Returns to mode 1, which also clears any leftover selection and rebinds the
            // remaining rows.
            setState(1);

            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onDataRemoved();
            }
        }
    }

    /**
     * Leaves the mode unchanged and does not notify the listener; only rows that were selected are
     * rebound.
     */
    public void clearSelection() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected()) {
                    items.get(i).setSelected(false);

                    notifyItemChanged(i, items.get(i));
                }
            }
        }
    }

    /**
     * Matches on table name (ignoring case) and item id, replaces only the first match, rebinds it
     * with the new item as payload and then saves the rename. With no match nothing changes.
     */
    public void updateItem(FavoriteItem dto) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (dto.getTableName().equalsIgnoreCase(items.get(i).getTableName()) && dto.getItemId() == items.get(i).getItemId()) {
                    new StringBuilder().append(i).append(" ").append(dto.getItemId());

                    items.set(i, dto);

                    notifyItemChanged(i, dto);

                    storage.renameItem(dto.getTableName(), groupId, dto);
                    break;
                }
            }
        }
    }

    /**
     * Returns a new carrier item for this group. Children are set only when at least one item is
     * selected; otherwise they stay at FavoriteItem's default.
     */
    public FavoriteItem getSelectedGroup() {
        FavoriteItem result = new FavoriteItem();

        result.setGroupId(groupId);

        ArrayList<FavoriteItem> selected = new ArrayList<>();

        for (FavoriteItem item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }

        if (!selected.isEmpty()) {
            result.setChildren(selected);
        }

        return result;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 inflates the group layout and every other type the sample layout.
        return new ItemHolder(inflater.inflate(viewType == 1 ? R.layout.favorite_main_adapter_item_group : R.layout.favorite_main_adapter_item_sample, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type picks the layout. Views missing from a layout come back null from
        // findViewById, hence the null checks during binding.
        return items.get(position).getType();
    }

    /**
     * Reads the item by binding position, and runs two repository queries on every bind. Click
     * callbacks capture this bind's item and position, while the mode 3/4 tap looks up the
     * holder's position when it fires.
     */
    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, @SuppressLint("RecyclerView") final int position) {
        final int adapterPosition = holder.getBindingAdapterPosition();
        final FavoriteItem item = items.get(holder.getBindingAdapterPosition());

        // The child count and the number of refs feed the count text, and in mode 1 the ref count
        // also decides whether progress and learn controls show.
        int unitsCount = storage.countChildren(item.getTableName(), item.getItemId());
        int parentsCount = storage.getItemRefs(item.getTableName(), item.getItemId()).size();

        if (holder.getNameText() != null && holder.getUnitsCountText() != null) {
            holder.getNameText().setText(item.getName());

            String countText = buildCountText(unitsCount, parentsCount);

            holder.getUnitsCountText().setText(countText);
        }

        if (holder.getLearnText() != null && holder.getParentText() != null) {
            holder.getLearnText().setText(item.getSubtitle());
            holder.getParentText().setText(item.getParentName());
        }

        // Only type 1 rows change background: highlighted rows get the drawable, others the card
        // color.
        if (item.getType() == 1) {
            if (item.isHighlighted()) {
                holder.getMarginLayout().setBackground(ContextCompat.getDrawable(context, R.drawable.favorite_default_background));
            } else {
                holder.getMarginLayout().setBackgroundColor(context.getResources().getColor(R.color.app_cards_color));
            }
        }

        new StringBuilder().append("onBindViewHolder: ").append(state).append(" ").append(adapterPosition);

        // Values other than 1 to 4 match no case and leave the row's wiring as it was.
        switch (state) {
            case 1: //Normal
                // Cleared so a recycled row does not keep a container listener set in another
                // mode.
                holder.getContainerLayout().setOnTouchListener(null);
                holder.getContainerLayout().setOnClickListener(null);

                if (holder.getUnitsButton() != null) {
                    holder.getUnitsButton().setAlpha(1f);
                }

                if (holder.getOptionsButton() != null) {
                    // Kind 3 hides the options button without wiring a click.
                    if (lastItem != null && lastItem.getKind() == 3) {
                        holder.getOptionsButton().setVisibility(View.INVISIBLE);
                    } else {
                        holder.getOptionsButton().setVisibility(View.VISIBLE);
                        holder.getOptionsIcon().setImageResource(R.drawable.ic_more_options);

                        new ClickHelper(holder.getOptionsButton(), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View v) {
                                if (listenerHolder != null) {
                                    listenerHolder.listener.onOptionsClicked(item, adapterPosition);
                                }

                                return false;
                            }
                        });
                    }
                }

                if (holder.getUnitsButton() != null) {
                    holder.getUnitsButton().setAlpha(1f);

                    // Only type 1 rows get a units click.
                    if (item.getType() == 1) {
                        new ClickHelper(holder.getUnitsButton(), true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View v) {
                                if (listenerHolder != null) {
                                    listenerHolder.listener.onUnitsClicked(item, adapterPosition);
                                }

                                return false;
                            }
                        });
                    }
                }

                // Rows with at least one ref show both progress bars and the two buttons. Index 0
                // of the progress values feeds learnedProgress and index 1 feeds activeProgress.
                if (parentsCount > 0) {
                    if (holder.getLearnedProgress() != null && holder.getActiveProgress() != null) {
                        holder.getLearnedProgress().setVisibility(View.VISIBLE);

                        AppUtils.animateProgress(holder.getLearnedProgress(), item.getProgressValues()[0]);

                        holder.getLearnedProgress().setAlpha(1f);

                        holder.getActiveProgress().setVisibility(View.VISIBLE);

                        AppUtils.animateProgress(holder.getActiveProgress(), item.getProgressValues()[1]);

                        holder.getActiveProgress().setAlpha(1f);
                    }

                    if (holder.getSeeVocabularyButton() != null) {
                        holder.getSeeVocabularyButton().setVisibility(View.VISIBLE);
                        holder.getSeeVocabularyButton().setAlpha(1f);

                        if (state == 1) {
                            new ClickHelper(holder.getSeeVocabularyButton(), true).setClickListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View v) {
                                    if (listenerHolder != null) {
                                        listenerHolder.listener.onSeeVocabularyClicked(item, adapterPosition);
                                    }

                                    return false;
                                }
                            });
                        }
                    }

                    if (holder.getLearnButton() != null) {
                        holder.getLearnButton().setVisibility(View.VISIBLE);
                        holder.getLearnButton().setAlpha(1f);

                        if (state == 1) {
                            new ClickHelper(holder.getLearnButton(), true).setClickListener(new ClickHelper.ClickListener() {
                                @Override
                                public boolean onClick(View v) {
                                    if (listenerHolder != null) {
                                        listenerHolder.listener.onLearnClicked(item, adapterPosition);
                                    }

                                    return false;
                                }
                            });
                        }
                    }
                } else {
                    if (holder.getLearnedProgress() != null && holder.getActiveProgress() != null) {
                        holder.getLearnedProgress().setVisibility(View.GONE);

                        holder.getActiveProgress().setVisibility(View.GONE);
                    }

                    if (holder.getSeeVocabularyButton() != null) {
                        holder.getSeeVocabularyButton().setVisibility(View.GONE);
                    }

                    if (holder.getLearnButton() != null) {
                        holder.getLearnButton().setVisibility(View.GONE);
                    }
                }

                // Restores text alpha that mode 2 may have dimmed on this recycled row.
                if (holder.getLearnText() != null && holder.getLearnText().getAlpha() < 1f) {
                    holder.getLearnText().setAlpha(1f);
                }

                if (holder.getParentText() != null && holder.getParentText().getAlpha() < 1f) {
                    holder.getParentText().setAlpha(1f);
                }
                break;
            // Modes 2, 3 and 4 share this layout code and differ only in alpha, icon and touch
            // wiring.
            case 2: //Order
            case 3:
            case 4:
                float itemAlpha = 1f;

                // Example: in mode 2 with row A selected by a drag press, row B, which is
                // unselected, gets 0.6 while A keeps 1.
                if (state == 2 && anySelected() && !item.isSelected()) {
                    itemAlpha = disabledAlpha;
                }

                // Set non-clickable with touch listeners cleared, so in these modes taps do not
                // reach the mode 1 callbacks.
                if (holder.getUnitsButton() != null) {
                    holder.getUnitsButton().setAlpha(itemAlpha);
                    holder.getUnitsButton().setClickable(false);
                    holder.getUnitsButton().setFocusable(false);
                    holder.getUnitsButton().setOnTouchListener(null);
                }

                if (holder.getOptionsButton() != null) {
                    holder.getOptionsButton().setVisibility(View.VISIBLE);
                    holder.getOptionsButton().setClickable(false);
                    holder.getOptionsButton().setFocusable(false);
                    holder.getOptionsButton().setOnTouchListener(null);
                }

                if (holder.getOptionsIcon() != null) {
                    // Mode 2 shows the drag handle, mode 3 a checked or unchecked box, and mode 4
                    // the selected or unchecked icon.
                    holder.getOptionsIcon().setImageResource(state == 2 ? R.drawable.ic_favourite_item_drag : (state == 3 ? (item.isSelected() ? R.drawable.ic_choose_checked : R.drawable.ic_choose_unchecked) : (item.isSelected() ? R.drawable.ic_favourite_item_selected : R.drawable.ic_choose_unchecked)));
                }

                if (holder.getLearnText() != null) {
                    holder.getLearnText().setAlpha(itemAlpha);
                }

                if (holder.getParentText() != null) {
                    holder.getParentText().setAlpha(itemAlpha);
                }

                // These modes decide visibility from the item's own children, not from the ref
                // count used in mode 1.
                if (item.getChildren().size() > 0) {
                    if (holder.getLearnedProgress() != null && holder.getActiveProgress() != null) {
                        holder.getLearnedProgress().setVisibility(View.VISIBLE);

                        AppUtils.animateProgress(holder.getLearnedProgress(), item.getProgressValues()[0]);

                        holder.getLearnedProgress().setAlpha(itemAlpha);

                        holder.getActiveProgress().setVisibility(View.VISIBLE);

                        AppUtils.animateProgress(holder.getActiveProgress(), item.getProgressValues()[1]);

                        holder.getActiveProgress().setAlpha(itemAlpha);
                    }

                    if (holder.getSeeVocabularyButton() != null) {
                        holder.getSeeVocabularyButton().setVisibility(View.VISIBLE);
                        holder.getSeeVocabularyButton().setAlpha(itemAlpha);
                        holder.getSeeVocabularyButton().setClickable(false);
                        holder.getSeeVocabularyButton().setFocusable(false);
                        holder.getSeeVocabularyButton().setOnTouchListener(null);
                    }

                    if (holder.getLearnButton() != null) {
                        holder.getLearnButton().setVisibility(View.VISIBLE);
                        holder.getLearnButton().setAlpha(itemAlpha);
                        holder.getLearnButton().setClickable(false);
                        holder.getLearnButton().setFocusable(false);
                        holder.getLearnButton().setOnTouchListener(null);
                    }
                } else {
                    if (holder.getLearnedProgress() != null && holder.getActiveProgress() != null) {
                        holder.getLearnedProgress().setVisibility(View.GONE);

                        holder.getActiveProgress().setVisibility(View.GONE);
                    }

                    if (holder.getSeeVocabularyButton() != null) {
                        holder.getSeeVocabularyButton().setVisibility(View.GONE);
                        holder.getSeeVocabularyButton().setClickable(false);
                        holder.getSeeVocabularyButton().setFocusable(false);
                        holder.getSeeVocabularyButton().setOnTouchListener(null);
                    }

                    if (holder.getLearnButton() != null) {
                        holder.getLearnButton().setVisibility(View.GONE);
                        holder.getLearnButton().setClickable(false);
                        holder.getLearnButton().setFocusable(false);
                        holder.getLearnButton().setOnTouchListener(null);
                    }
                }

                holder.getContainerLayout().setOnTouchListener(null);

                if (state == 2) {
                    if (clickHandler != null) {
                        holder.getOptionsButton().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // ACTION_DOWN marks the item selected before the drag starts, so
                                // anySelected dims the other rows when onItemSelected rebinds
                                // them. Returning false leaves the event unconsumed.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    item.setSelected(true);

                                    clickHandler.onStartDrag(holder);
                                }

                                return false;
                            }
                        });
                    }
                } else if (state == 3 || state == 4) {
                    // Here a tap anywhere on the row toggles that item's selection.
                    ClickHelper helper = new ClickHelper(holder.getContainerLayout(), true);

                    helper.setClickListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View v) {
                            // Uses the holder's position at tap time, so the right item toggles
                            // even if rows have shifted since binding.
                            items.get(holder.getAdapterPosition()).setSelected(!items.get(holder.getAdapterPosition()).isSelected());

                            notifyItemChanged(holder.getAdapterPosition());

                            if (listenerHolder != null && listenerHolder.listener != null) {
                                int count = 0;

                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).isSelected()) {
                                        count++;
                                    }
                                }

                                listenerHolder.listener.onSelectedCountChanged(count);
                            }

                            return false;
                        }
                    });
                }
                break;
        }
    }

    /**
     * Creates the holder on first use, so the listener can be set at any time.
     */
    public void setListener(FavoriteListener listener) {
        ensureListenerHolder().listener = listener;
    }

    public final ListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }

        return listenerHolder = new ListenerHolder();
    }

    /**
     * Picks singular or plural strings by count. Example: 3 units and 1 ref give the plural units
     * text with "3", then ", ", then the singular ref text with "1".
     */
    public final String buildCountText(int unitsCount, int parentsCount) {
        Resources res = context.getResources();

        String unitsPart;
        String parentsPart;

        if (unitsCount == 1) {
            unitsPart = res.getString(R.string.fa_gr_si, String.valueOf(unitsCount));
        } else {
            unitsPart = res.getString(R.string.fa_gr_pl, String.valueOf(unitsCount));
        }

        if (parentsCount == 1) {
            parentsPart = res.getString(R.string.fa_un_si, String.valueOf(parentsCount));
        } else {
            parentsPart = res.getString(R.string.fa_un_pl, String.valueOf(parentsCount));
        }

        String result = "";

        // The units part shows only when positive. Otherwise the ref part stands alone, even when
        // its count is 0, which uses the plural string with "0".
        if (unitsCount > 0) {
            result = unitsPart + (parentsCount > 0 ? ", " + parentsPart : "");
        } else {
            result = parentsPart;
        }

        return result;
    }

    /**
     * Called on each step of a drag. The order values are exchanged before the rows, so each order
     * stays with its slot. Items A at 2 (order 5) and B at 3 (order 7) end as B at 2 with order 5
     * and A at 3 with order 7. Each swapped pair is saved as it happens, and the last pair is kept
     * for onItemClear. Always returns true.
     */
    public boolean swapItems(int fromPosition, int toPosition) {
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;

        int fromOrder = items.get(fromPosition).getOrder();
        int toOrder = items.get(this.toPosition).getOrder();

        items.get(this.fromPosition).setOrder(toOrder);
        items.get(this.toPosition).setOrder(fromOrder);

        Collections.swap(items, this.fromPosition, this.toPosition);

        storage.swapItemOrder(groupId, items.get(this.fromPosition), items.get(this.toPosition));

        notifyItemMoved(this.fromPosition, this.toPosition);

        return true;
    }

    /**
     * Inner class, so it reads and writes the adapter's items, markers and the shared mode
     * directly.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements ItemSelectionListener {
        public RelativeLayout containerLayout;
        public ConstraintLayout marginLayout;
        public TextView nameText;
        public LinearLayout optionsButton;
        public ImageView optionsIcon;
        public LinearLayout unitsButton;
        public TextView unitsCountText;
        public ProgressBar learnedProgress, activeProgress;
        public LinearLayout seeVocabularyButton;
        public LinearLayout learnButton;
        public TextView learnText, parentText;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);

            // Ids absent from the inflated layout leave the matching field null.
            marginLayout = itemView.findViewById(R.id.marginView);
            containerLayout = itemView.findViewById(R.id.containerLayout);
            nameText = itemView.findViewById(R.id.favoriteNameTxt);
            optionsButton = itemView.findViewById(R.id.optionsBtn);
            optionsIcon = itemView.findViewById(R.id.optionsIcon);
            unitsButton = itemView.findViewById(R.id.unitsBtn);
            unitsCountText = itemView.findViewById(R.id.unitsCountTxt);
            learnedProgress = itemView.findViewById(R.id.learnedProgress);
            activeProgress = itemView.findViewById(R.id.activeProgress);
            seeVocabularyButton = itemView.findViewById(R.id.seeVocabularyBtn);
            learnButton = itemView.findViewById(R.id.learnBtn);
            learnText = itemView.findViewById(R.id.learnTxt);
            parentText = itemView.findViewById(R.id.parentTxt);
        }

        public ProgressBar getLearnedProgress() {
            return learnedProgress;
        }

        public ProgressBar getActiveProgress() {
            return activeProgress;
        }

        public LinearLayout getSeeVocabularyButton() {
            return seeVocabularyButton;
        }

        public LinearLayout getLearnButton() {
            return learnButton;
        }

        public LinearLayout getOptionsButton() {
            return optionsButton;
        }

        public ImageView getOptionsIcon() {
            return optionsIcon;
        }

        public RelativeLayout getContainerLayout() {
            return containerLayout;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getUnitsCountText() {
            return unitsCountText;
        }

        public ConstraintLayout getMarginLayout() {
            return marginLayout;
        }

        public LinearLayout getUnitsButton() {
            return unitsButton;
        }

        public TextView getLearnText() {
            return learnText;
        }

        public TextView getParentText() {
            return parentText;
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
            if (state == 2) {
                selectedPosition = viewHolder.getAdapterPosition();

                new StringBuilder().append("onItemSelected: ").append(viewHolder.getAdapterPosition());

                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).isSelected()) {
                        notifyItemChanged(i);
                    }
                }
            }
        }

        /**
         * Resets the markers only when all markers are set and the drop slot differs from the
         * start slot. If that check fails, the markers keep their values. Every
         * row is then deselected and rebound.
         */
        @Override
        public void onItemClear(RecyclerView.ViewHolder viewHolder) {
            if (state == 2) {
                if (fromPosition != -1 && toPosition != -1 && selectedPosition != -1 && toPosition != selectedPosition) {
                    new StringBuilder().append("onItemMove: ").append(fromPosition).append(" ").append(toPosition);

                    fromPosition = -1;
                    toPosition = -1;
                    selectedPosition = -1;
                }

                new StringBuilder().append("onItemClear: ").append(viewHolder.getAdapterPosition());

                for (int i = 0; i < items.size(); i++) {
                    items.get(i).setSelected(false);

                    notifyItemChanged(i);
                }
            }
        }
    }
}

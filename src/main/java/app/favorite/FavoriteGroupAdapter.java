/*
 * Lists favorite groups for one course, showing each group's name and a summary of how many child
 * groups and units it holds. Both counts are read from FavoritesRepository each time a row is
 * bound. addGroup stores a new group through a fresh repository and updates the caller's list,
 * either by appending the returned item or by reloading the whole list. Taps go to an
 * OnGroupClickListener kept in a lazily created GroupListenerHolder and reached only through
 * static accessors, so until setGroupListener is called taps do nothing.
 */
package app.favorite;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.db.course.FavoritesRepository;
import app.favorites.FavoriteItem;
import app.util.ClickHelper;

public class FavoriteGroupAdapter extends RecyclerView.Adapter<FavoriteGroupAdapter.GroupViewHolder> {

    private final Context context;
    private LayoutInflater inflater;
    private ArrayList<FavoriteItem> groups;
    private FavoritesRepository database;
    private GroupListenerHolder holder;
    /**
     * Passed to every addGroupItem and loadItems call, so new and reloaded groups all belong to
     * this one course.
     */
    private int courseId;

    public FavoriteGroupAdapter(Context context, int courseId, ArrayList<FavoriteItem> items) {
        this.context = context;
        this.courseId = courseId;
        this.groups = items;
        database = new FavoritesRepository(context);
        inflater = LayoutInflater.from(context);
    }

    public void addGroup(final String name, final String image) {
        FavoritesRepository db = new FavoritesRepository(context);

        // With an empty list the item returned by addGroupItem is appended directly and reported
        // as an insert at index 0.
        if (groups.isEmpty()) {
            groups.add(db.addGroupItem(name, courseId, image));
            notifyItemInserted(0);
        } else {
            db.addGroupItem(name, courseId, image);
            groups.clear();
            // The list is rebuilt from loadItems for the new name and course.
            groups.addAll(db.loadItems(name, this.courseId));
            // Existing rows are refreshed, the last row is reported as newly inserted
            for (int i = 0; i < groups.size(); i++) {
                // For example, if the reload returns 3 rows, rows 0 and 1 are reported as changed
                // and row 2 as inserted, which treats the reload as one row appended at the end.
                if (i < groups.size() - 1)
                    notifyItemChanged(i);
                else
                    notifyItemInserted(i);
            }
        }
    }

    private String buildCountText(int grCount, int unCount) {
        String res = "";
        Resources resources = context.getResources();
        // The count is passed to the string resource as text, and the singular resource is picked
        // only for exactly 1.
        String gr = grCount == 1 ? resources.getString(R.string.fa_gr_si, "" + grCount) : resources.getString(R.string.fa_gr_pl, "" + grCount);
        String un = unCount == 1 ? resources.getString(R.string.fa_un_si, "" + unCount) : resources.getString(R.string.fa_un_pl, "" + unCount);

        // With groups 2 and units 1 the result is the plural group text, then ", " and the
        // singular unit text. With groups 0 only the unit text is used, even when the unit count
        // is 0. With units 0 and groups above 0 only the group text appears.
        if (grCount > 0) {
            res += gr;

            if (unCount > 0) {
                res += ", " + un;
            }

        } else {
            res += un;
        }
        return res;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row inflates the same layout whatever viewType getItemViewType reported.
        return new GroupViewHolder(inflater.inflate(R.layout.favorite_group_item_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int i) {
        final FavoriteItem item = groups.get(holder.getAdapterPosition());

        // Both counts are fetched from the repository on every bind, keyed by the item's key and
        // course id.
        int grCount = database.countChildren(item.getKey(), item.getCourseId());
        int unitsCount = database.getItemRefs(item.getKey(), item.getCourseId()).size();

        GroupViewHolder.getNameText(holder).setText(item.getName());
        GroupViewHolder.getUnitsCountText(holder).setText(buildCountText(grCount, unitsCount));

        ClickHelper clickHelper = new ClickHelper(holder.itemView, true);
        clickHelper.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // The holder and its listener are read at tap time, so a listener set after
                // binding still receives the click.
                if (getHolderField(FavoriteGroupAdapter.this) != null && GroupListenerHolder.getListener(getHolderField(FavoriteGroupAdapter.this)) != null) {
                    GroupListenerHolder.getListener(getHolderField(FavoriteGroupAdapter.this)).onGroupClick(item, holder.getAdapterPosition());
                }
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from each item, although onCreateViewHolder inflates the same layout
        // for all of them.
        return groups.get(position).getViewType();
    }

    private GroupListenerHolder getOrCreateHolder() {
        return holder != null ? holder : (holder = new GroupListenerHolder());
    }

    private static GroupListenerHolder getHolderField(FavoriteGroupAdapter adapter) {
        return adapter.holder;
    }


    public void setGroupListener(OnGroupClickListener listener) {
        // Creates the listener holder on first call; a later call replaces the listener in the
        // same holder.
        GroupListenerHolder.setListener(getOrCreateHolder(), listener);
    }

    public interface OnGroupClickListener {
        void onGroupClick(FavoriteItem item, int position);
    }

    public static class GroupListenerHolder {
        private OnGroupClickListener listener;

        private static OnGroupClickListener getListener(GroupListenerHolder holder) {
            return holder.listener;
        }

        private static OnGroupClickListener setListener(GroupListenerHolder holder, OnGroupClickListener listener) {
            return holder.listener = listener;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText, unitsCountText;

        public GroupViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.favoriteNameTxt);
            unitsCountText = view.findViewById(R.id.unitsCountTxt);
        }

        private static TextView getNameText(GroupViewHolder viewHolder) {
            return viewHolder.nameText;
        }

        private static TextView getUnitsCountText(GroupViewHolder viewHolder) {
            return viewHolder.unitsCountText;
        }

    }
}

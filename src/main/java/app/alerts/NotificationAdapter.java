/*
 * Shows a list of NotificationItem rows in a RecyclerView, grouped into sections. The constructor
 * sorts the caller's list in place by getType(), inserts an earn divider before the first row of
 * kind 4, and adds a general divider on top when the list starts with kind 2 or 3. getKind() then
 * serves as the view type that picks each layout. Button clicks in bindNotification take the row
 * out through removeItem, which deletes it via AppUtils, and then report the item's type to the
 * NotificationListener. removeItem also schedules delayed cleanups that drop dividers left without
 * rows and show a placeholder row once the list is empty.
 */
package app.alerts;

import app.dialog.InfoDialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.holders.NotificationViewHolder;
import notifications.NotificationItem;
import app.util.AppUtils;
import app.util.ClickHelper;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, not a copy: the constructor and removeItem change it in place, so
     * the caller also sees the inserted dividers and the removals.
     */
    public ArrayList<NotificationItem> items;
    public LayoutInflater inflater;
    public Context context;
    /**
     * May stay null; every callback site checks it before calling.
     */
    public NotificationListener listener;

    /**
     * Each callback receives the clicked item's getType() value, not a position or index.
     */
    public interface NotificationListener {

        void onActionClick(int notificationId);

        void onFirstButtonClick(int notificationId);

        void onSecondButtonClick(int notificationId);
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Requires a non-empty list, because the general-divider check below reads items.get(0)
     * without a size check.
     */
    public NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);

        // Orders rows by ascending getType(); Collections.sort is stable, so rows with equal types
        // keep their relative order.
        Collections.sort(items, new Comparator<NotificationItem>() {
            @Override
            public int compare(NotificationItem o1, NotificationItem o2) {
                if (o1.getType() < o2.getType()) {
                    return -1;
                }
                if (o1.getType() > o2.getType()) {
                    return 1;
                }
                return 0;
            }
        });

        // Divider in front of the first earn notification
        for (int i = 0; i < items.size(); i++) {
            // Only the first kind-4 row gets a divider; the break is needed because inserting at i
            // shifts that row to i + 1, where the loop would match it again and keep inserting.
            if (items.get(i).getKind() == 4) {
                items.add(i, new NotificationItem(5, 0, 0, "", ""));
                break;
            }
        }

        // General divider on top when the list starts with general notifications
        if (items.get(0).getKind() == 2 || items.get(0).getKind() == 3) {
            // Example: kinds [2, 4, 4] after sorting become [2, earn divider, 4, 4] above, then
            // [general divider, 2, earn divider, 4, 4] here.
            items.add(0, new NotificationItem(6, 0, 0, "", ""));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the row's getKind() from getItemViewType: 2 and 3 use the one- and
        // two-button layouts, 4 the earn layout, 5 and 6 the two divider layouts, and any other
        // kind the fallback layout. Every branch builds a NotificationViewHolder, which the cast
        // in onBindViewHolder relies on.
        switch (viewType) {
            case 2:
                return new NotificationViewHolder(inflater.inflate(R.layout.notification_type_new_one_button, parent, false));
            case 3:
                return new NotificationViewHolder(inflater.inflate(R.layout.notification_type_new_two_buttons, parent, false));
            case 4:
                return new NotificationViewHolder(inflater.inflate(R.layout.notification_type_earn_one_button, parent, false));
            case 5:
                return new NotificationViewHolder(inflater.inflate(R.layout.notification_earn_devider_layout, parent, false));
            case 6:
                return new NotificationViewHolder(inflater.inflate(R.layout.notification_general_devider_layout, parent, false));
            default:
                return new NotificationViewHolder(inflater.inflate(R.layout.notification_type_null, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NotificationItem item = items.get(holder.getAdapterPosition());

        // Rows of type 1 and rows of the divider kinds 5 and 6 are left exactly as inflated, with
        // nothing bound.
        if (item.getType() == 1 || item.getKind() == 5 || item.getKind() == 6) {
            return;
        }
        bindNotification((NotificationViewHolder) holder, item);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getKind();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void removeItem(int position) {
        // Ignores positions outside the list, such as RecyclerView.NO_POSITION (-1), which
        // getAdapterPosition returns for a row that is no longer in the adapter.
        if (position > -1 && items != null && items.size() > position) {
            NotificationItem item = items.get(position);

            // The notification is deleted through AppUtils by its kind, type and code before the
            // row leaves the list.
            AppUtils.deleteNotification(context, item.getKind(), item.getType(), item.getCode());

            if (items.contains(item)) {
                items.remove(position);

                // new Handler() binds to the calling thread's Looper; the check below runs 100 ms
                // later, after notifyItemRemoved has already been issued for the removed row.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only the general divider is left: drop it
                        if (items.size() == 1 && items.get(0).getKind() == 6) {
                            items.clear();
                        }

                        // Show the empty placeholder item
                        if (items.isEmpty()) {
                            // The placeholder is added only when nothing is left, and the full
                            // refresh shows it. Example: [general divider, 2] minus position 1
                            // leaves just the general divider, which is cleared and replaced by
                            // the placeholder.
                            items.add(new NotificationItem(1,1,0,null,null));
                            notifyDataSetChanged();
                        }
                    }
                }, 100);

                // Notified right away, so the removal is shown at once, while the divider and
                // placeholder changes wait for the delayed runnables.
                notifyItemRemoved(position);

                boolean devider = false;
                int removeDevider = -1;

                // After the loop, devider tells whether any kind-4 row remains, and removeDevider
                // holds the index of the last kind-5 row, or -1 if there is none.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getKind() == 4) {
                        devider = true;
                    }

                    if (items.get(i).getKind() == 5) {
                        removeDevider = i;
                    }
                }

                // No earn notification left: remove its divider
                if (!devider && removeDevider != -1) {
                    // The divider row itself is held, not its index, and it is removed after the same
                    // 100 ms delay.
                    final NotificationItem deviderItem = items.get(removeDevider);

                    // Posted after the first runnable with the same delay, so it runs after it and
                    // repeats the single-general-divider and empty checks once the earn divider is
                    // gone. Example: [general divider, 2, earn divider, 4] minus position 3 leaves
                    // no kind 4, so 100 ms later this leaves [general divider, 2].
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            items.remove(deviderItem);
                            if (items.size() == 1 && items.get(0).getKind() == 6) {
                                items.clear();
                            }
                            if (items.isEmpty()) {
                                items.add(new NotificationItem(1,1,0,null,null));
                            }
                            notifyDataSetChanged();
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Which views and buttons exist depends on the layout chosen by kind, hence the null checks on
     * each button.
     */
    private void bindNotification(final NotificationViewHolder holder, final NotificationItem item) {
        String title = item.getTitle();

        // A null or empty title hides the title view, and a present one makes it visible again, so
        // a reused holder does not stay hidden.
        if (title == null || title.isEmpty()) {
            holder.getNotificationTitle().setVisibility(View.GONE);
        } else {
            holder.getNotificationTitle().setVisibility(View.VISIBLE);
            holder.getNotificationTitle().setText(title);
        }

        String text = item.getMessage();
        if (text != null && !text.isEmpty()) {
            holder.getNotificationMessage().setText(text);
        }

        String question = item.getQuestion();
        if (question != null && !question.isEmpty()) {
            holder.getNotificationQuestion().setText(question);
        }

        // Each button listener reads holder.getAdapterPosition() at click time, so it targets the
        // row's current position after any earlier removals.
        if (holder.getLeftButton() != null) {
            new ClickHelper(holder.getLeftButton(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    removeItem(holder.getAdapterPosition());

                    if (listener != null) {
                        listener.onFirstButtonClick(item.getType());
                    }

                    return false;
                }
            });
        }

        if (holder.getRightButton() != null) {
            new ClickHelper(holder.getRightButton(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    removeItem(holder.getAdapterPosition());

                    if (listener != null) {
                        listener.onSecondButtonClick(item.getType());
                    }

                    return false;
                }
            });
        }

        if (holder.getCenterButton() != null) {
            new ClickHelper(holder.getCenterButton(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // True only for a row of kind 4 at a valid position; only such a row can be
                    // held back by the check below.
                    boolean facebookCheck = items != null && items.size() > holder.getAdapterPosition() && holder.getAdapterPosition() > -1 && items.get(holder.getAdapterPosition()).getKind() == 4;

                    // For such a row, when AppUtils.getSdkVersionValue returns 0, an info dialog
                    // with the internet-connection strings is shown and the row stays. In every
                    // other case the row is removed and onActionClick is called.
                    if (facebookCheck && AppUtils.getSdkVersionValue(context) == 0) {
                        new InfoDialog().showInfo(context, context.getString(R.string.internet_connection_title), context.getString(R.string.internet_connection_message));
                    } else {
                        removeItem(holder.getAdapterPosition());

                        if (listener != null) {
                            listener.onActionClick(item.getType());
                        }
                    }
                    return false;
                }
            });
        }

        // Icons and labels follow getType(), not the layout kind. Types 2 to 4 label the left and
        // right buttons; 5, 6, 12 and 13 get the info icon and an OK center button; 7 to 9 get a
        // left button plus a center action; 11 gets only the OK label with the icon untouched; any
        // other type keeps the layout's defaults.
        switch (item.getType()){
            case 2:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_type_2);
                holder.getLeftText().setText(context.getResources().getString(R.string.button_no));
                holder.getRightText().setText(context.getResources().getString(R.string.button_yes));
                break;

            case 3:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_type_3);
                holder.getLeftText().setText(context.getResources().getString(R.string.button_no));
                holder.getRightText().setText(context.getResources().getString(R.string.button_yes));
                break;

            case 4:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_type_4);
                holder.getLeftText().setText(context.getResources().getString(R.string.button_no));
                holder.getRightText().setText(context.getResources().getString(R.string.button_yes));
                break;

            case 5:
            case 6:
            case 12:
            case 13:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_info);
                holder.getCenterText().setText(context.getResources().getString(R.string.dialog_button_ok_text));
                break;

            case 9:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_follow);
                holder.getLeftText().setText(context.getResources().getString(R.string.n_er_bt_no));
                holder.getCenterText().setText(context.getResources().getString(R.string.n_in_fl_bt));
                break;

            case 8:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_share);
                holder.getLeftText().setText(context.getResources().getString(R.string.n_er_bt_no));
                holder.getCenterText().setText(context.getResources().getString(R.string.n_fb_sh_bt));
                break;

            case 7:
                holder.getIcon()
                .setImageResource(R.drawable.ic_notification_like);
                holder.getLeftText().setText(context.getResources().getString(R.string.n_er_bt_no));
                holder.getCenterText().setText(context.getResources().getString(R.string.n_fb_lk_bt));
                break;

            case 11:
                holder.getCenterText().setText(context.getResources().getString(R.string.dialog_button_ok_text));
                break;
            default:
                break;

        }
    }
}

/*
 * Binds hint groups to cards and builds one button per offer inside each card at bind time. A
 * group of type 2 takes its title and description from string resources and labels each offer with
 * a price-style string. Every other type uses the group's own texts and a quantity-style string
 * with the group's price icon. A tap on any offer button passes the group's type and that offer's
 * item to the listener, which is read at tap time, so it may be set after binding.
 */
package app.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.billing.HintGroup;
import app.billing.SkuHolder;
import app.util.ClickHelper;

/**
 * The sections of the store's hints tab, one card each: icon, title, description and one button
 * per offer. A pack (type 2) shows its hint count and store price; a flower exchange (types 4 and
 * 5) its hint count and the flowers it costs. A tap reports the section type and the offer.
 */
public class HintsAdapter extends RecyclerView.Adapter<HintsAdapter.GroupHolder>
{
    public Context context;
    public ArrayList<HintGroup> groups;
    public LayoutInflater inflater;
    public OnItemClickListener listener;

    public HintsAdapter(Context context, ArrayList<HintGroup> groups)
    {
        this.context = context;
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new GroupHolder(inflater.inflate(R.layout.store_hints_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position)
    {
        final HintGroup group = groups.get(position);
        boolean pack = group.getType() == 2;
        // A group with no icon resource (0) collapses its icon with GONE. A later bind sets
        // VISIBLE again, so a recycled card does not keep a hidden icon.
        holder.icon.setVisibility(group.getIconRes() != 0 ? View.VISIBLE : View.GONE);
        if (group.getIconRes() != 0)
        {
            holder.icon.setImageResource(group.getIconRes());
        }
        // For packs the group's own title and description are ignored in favour of the fixed pack
        // strings.
        holder.title.setText(pack ? context.getString(R.string.store_hints_packs_name) : group.getTitle());
        holder.description.setText(pack ? context.getString(R.string.store_hints_packs_description) : group.getDescription());

        // A recycled card still holds the previous group's buttons, so they are cleared before
        // this group's offers are added. Without this, buttons would pile up across binds.
        holder.options.removeAllViews();
        for (final SkuHolder item : group.getItems())
        {
            // Each option is inflated fresh, so visibility changes such as hiding the price icon
            // never carry over to another card.
            View option = inflater.inflate(R.layout.store_hints_option_item, holder.options, false);
            TextView text = option.findViewById(R.id.hintOptionTxt);
            ImageView priceIcon = option.findViewById(R.id.hintOptionIcon);
            if (pack)
            {
                // The pack label is filled with the item's getDurationMonths value as text and its
                // title, and the price icon is removed from the row.
                text.setText(context.getString(R.string.store_hints_pack_option, String.valueOf(item.getDurationMonths()), item.getTitle()));
                priceIcon.setVisibility(View.GONE);
            }
            else
            {
                // Non-pack labels take the item's getQuantity and getPosition values as text. The
                // icon keeps whatever the layout gives it unless the group has a non-zero price
                // icon.
                text.setText(context.getString(R.string.store_hints_flowers_option, String.valueOf(item.getQuantity()), String.valueOf(item.getPosition())));
                if (group.getPriceIconRes() != 0)
                {
                    priceIcon.setImageResource(group.getPriceIconRes());
                }
            }
            new ClickHelper(option, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v)
                {
                    if (listener != null)
                    {
                        // group and item are the final values of this loop pass, so each button
                        // reports its own offer even though all the buttons share one listener
                        // field.
                        listener.onItemClick(group.getType(), item);
                    }
                    return false;
                }
            });
            holder.options.addView(option);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null group list is treated as empty, so the list shows no cards instead of throwing.
        return groups != null ? groups.size() : 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    public interface OnItemClickListener
    {
        void onItemClick(int type, SkuHolder skuHolder);
    }

    public static class GroupHolder extends RecyclerView.ViewHolder
    {
        public ImageView icon;
        public TextView title;
        public TextView description;
        public LinearLayout options;

        public GroupHolder(View v)
        {
            super(v);
            icon = v.findViewById(R.id.hintGroupIcon);
            title = v.findViewById(R.id.hintGroupTitle);
            description = v.findViewById(R.id.hintGroupDescription);
            options = v.findViewById(R.id.hintGroupOptions);
        }
    }
}

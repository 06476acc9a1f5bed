package app.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

/**
 * One row of the transfer-progress list: icon, title and subtitle, the checkbox that picks the row
 * for transfer, the status image shown while or after it transfers, and the divider.
 */
public class TransferItemHolder extends RecyclerView.ViewHolder
{
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public CheckBox checkBox;
    public ImageView statusView;
    public View dividerView;

    public TransferItemHolder(View v) {
        super(v);
        iconView = v.findViewById(R.id.iconImg);
        titleView = v.findViewById(R.id.titleTxt);
        subtitleView = v.findViewById(R.id.subtitleTxt);
        checkBox = v.findViewById(R.id.checkBox);
        statusView = v.findViewById(R.id.statusImg);
        dividerView = v.findViewById(R.id.line_bottom);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public ImageView getStatusView() {
        return statusView;
    }

    public View getDividerView() {
        return dividerView;
    }
}

package app.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

/**
 * One row of the More menu lists. The layout picked for the row's type holds only some of the
 * views, so the others stay null: a checkbox row has the toggle, a radio row the radio button, a
 * dialog row the note, and the premium row only its action button.
 */
public class MoreItemHolder extends RecyclerView.ViewHolder
{
    public int type;
    public ImageView iconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView noteView;
    public View dividerView;
    public RadioButton radioButton;
    public CheckBox toggleView;
    public View actionView;

    public MoreItemHolder(View v, int type) {
        super(v);
        this.type = type;
        iconView = v.findViewById(R.id.iconImg);
        titleView = v.findViewById(R.id.titleTxt);
        subtitleView = v.findViewById(R.id.subtitleTxt);
        noteView = v.findViewById(R.id.noteTxt);
        dividerView = v.findViewById(R.id.line_bottom);
        radioButton = v.findViewById(R.id.radioButton);
        toggleView = v.findViewById(R.id.checkBox);
        actionView = v.findViewById(R.id.actionBtn);
    }

    public int getType() {
        return type;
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

    public TextView getNoteView() {
        return noteView;
    }

    public View getDividerView() {
        return dividerView;
    }

    public RadioButton getRadioButton() {
        return radioButton;
    }

    public CheckBox getToggleView() {
        return toggleView;
    }

    public View getActionView() {
        return actionView;
    }
}

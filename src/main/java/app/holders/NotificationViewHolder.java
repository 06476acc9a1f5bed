/*
 * Holds the views of one notification item: an icon, title, message and question text, and up to
 * three buttons, each a LinearLayout with its own label. All views are found by id once in the
 * constructor and exposed both as public fields and through getters that return those same fields.
 * If the inflated layout lacks an id, findViewById leaves that field null.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class NotificationViewHolder extends RecyclerView.ViewHolder
{
    public ImageView icon;
    public TextViewCustom notificationTitle;
    public TextViewCustom notificationMessage;
    public TextViewCustom notificationQuestion;
    /**
     * Each button container pairs with the label of the same side below: left_btn with left_txt,
     * center_btn with center_txt, and right_btn with right_txt.
     */
    public LinearLayout leftButton;
    public LinearLayout centerButton;
    public LinearLayout rightButton;
    public TextViewCustom leftText;
    public TextViewCustom centerText;
    public TextViewCustom rightText;

    /**
     * The passed view must be the inflated notification item, because every lookup searches within
     * it.
     */
    public NotificationViewHolder(View v) {
        super(v);
        icon = v.findViewById(R.id.iconImg);
        notificationTitle = v.findViewById(R.id.notification_title);
        notificationMessage = v.findViewById(R.id.notification_message);
        notificationQuestion = v.findViewById(R.id.notification_question);
        leftButton = v.findViewById(R.id.left_btn);
        centerButton = v.findViewById(R.id.center_btn);
        rightButton = v.findViewById(R.id.right_btn);
        leftText = v.findViewById(R.id.left_txt);
        centerText = v.findViewById(R.id.center_txt);
        rightText = v.findViewById(R.id.right_txt);
    }

    /**
     * The getters return the same objects as the public fields, so a view changed through either
     * route is the same view.
     */
    public LinearLayout getCenterButton() {
        return centerButton;
    }

    public TextViewCustom getCenterText() {
        return centerText;
    }

    public ImageView getIcon() {
        return icon;
    }

    public LinearLayout getLeftButton() {
        return leftButton;
    }

    public TextViewCustom getLeftText() {
        return leftText;
    }

    public TextViewCustom getNotificationMessage() {
        return notificationMessage;
    }

    public TextViewCustom getNotificationQuestion() {
        return notificationQuestion;
    }

    public LinearLayout getRightButton() {
        return rightButton;
    }

    public TextViewCustom getRightText() {
        return rightText;
    }

    public TextViewCustom getNotificationTitle() {
        return notificationTitle;
    }
}

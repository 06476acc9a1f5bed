package app.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

/**
 * One store card. The layout picked for the card's type holds only some of the views: the pack
 * card has the plans and offer containers and the one / all languages switcher, the free card the
 * subscribed container, the promo card the date.
 */
public class StoreViewHolder extends RecyclerView.ViewHolder
{
    public int type;
    public LinearLayout plansContainer;
    public LinearLayout offerContainer;
    public LinearLayout subscribedContainer;
    public LinearLayout moveView;
    public LinearLayout oneLanguageButton;
    public LinearLayout allLanguagesButton;
    public TextView dateText;

    public StoreViewHolder(View v, int type) {
        super(v);
        this.type = type;
        plansContainer = v.findViewById(R.id.plansContainer);
        offerContainer = v.findViewById(R.id.offerContainer);
        subscribedContainer = v.findViewById(R.id.subscribedContainer);
        moveView = v.findViewById(R.id.moveView);
        oneLanguageButton = v.findViewById(R.id.oneLanguageBtn);
        allLanguagesButton = v.findViewById(R.id.allLanguagesBtn);
        dateText = v.findViewById(R.id.dateTxt);
    }

    public int getType() {
        return type;
    }

    public LinearLayout getPlansContainer() {
        return plansContainer;
    }

    public LinearLayout getOfferContainer() {
        return offerContainer;
    }

    public LinearLayout getSubscribedContainer() {
        return subscribedContainer;
    }

    public LinearLayout getMoveView() {
        return moveView;
    }

    public LinearLayout getOneLanguageButton() {
        return oneLanguageButton;
    }

    public LinearLayout getAllLanguagesButton() {
        return allLanguagesButton;
    }

    public TextView getDateText() {
        return dateText;
    }
}

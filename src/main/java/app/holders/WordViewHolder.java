/*
 * Holds the views of one word item: title, item text, description, alphabet letter, synonyms,
 * image, report and sound buttons, and formal and addressing text. Each view is found by id once
 * in the constructor and exposed both as a public field and through a getter that returns that
 * same field, so binding code can use either. If the layout lacks an id, findViewById leaves that
 * field null.
 */
package app.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class WordViewHolder extends RecyclerView.ViewHolder {

    /**
     * Container for the synonym row, kept apart from synonymsText so that the whole row can be
     * shown or hidden while the text is set separately.
     */
    public LinearLayout synonymsLayout;
    public TextView descriptionText;
    public TextView alphabetLetterText;
    public TextView synonymsText;
    public TextView titleText;
    /**
     * The only text field typed as TextViewCustom; the others are plain TextView.
     */
    public TextViewCustom itemText;
    public ImageView image;
    public LinearLayout reportButton;
    public ImageView soundButton;
    public TextView formalText;
    public TextView addressingText;

    /**
     * The passed view must be the inflated word item, since every lookup searches within it.
     */
    public WordViewHolder(View v) {
        super(v);
        synonymsLayout = v.findViewById(R.id.synonymsContainer);
        descriptionText = v.findViewById(R.id.descriptionTxt);
        alphabetLetterText = v.findViewById(R.id.alphabetLetterTxt);
        synonymsText = v.findViewById(R.id.synonymsTxt);
        titleText = v.findViewById(R.id.titleTxt);
        itemText = v.findViewById(R.id.itemTxt);
        image = v.findViewById(R.id.imageView);
        // The report control is a LinearLayout container, while the sound control is a bare
        // ImageView.
        reportButton = v.findViewById(R.id.reportBtn);
        soundButton = v.findViewById(R.id.soundBtn);
        formalText = v.findViewById(R.id.formalTxt);
        addressingText = v.findViewById(R.id.addressingTxt);
    }

    public TextView getAddressingText()
    {
        return addressingText;
    }

    public TextView getAlphabetLetterText()
    {
        return alphabetLetterText;
    }

    public TextView getDescriptionText()
    {
        return descriptionText;
    }

    public TextView getFormalText()
    {
        return formalText;
    }

    public ImageView getImage()
    {
        return image;
    }

    public TextViewCustom getItemText()
    {
        return itemText;
    }

    public LinearLayout getReportButton()
    {
        return reportButton;
    }

    public ImageView getSoundButton()
    {
        return soundButton;
    }

    public LinearLayout getSynonymsLayout()
    {
        return synonymsLayout;
    }

    public TextView getSynonymsText()
    {
        return synonymsText;
    }

    public TextView getTitleText()
    {
        return titleText;
    }
}

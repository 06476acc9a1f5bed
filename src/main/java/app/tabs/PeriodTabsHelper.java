package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;
import com.norvotix.widgets.textview.TextViewCustom;

/**
 * The tab header above a pager of two or three pages (store: courses / hints; statistics: day /
 * week / month). It writes the titles, hides the tabs beyond tabCount, sizes the underline to one
 * tab, hands the header views to the pager so it can move the underline and recolour the titles
 * while swiping, and turns a tap on a title into a page change. Style 1 draws the titles on the
 * plain toolbar, style 2 on the coloured header.
 */
public class PeriodTabsHelper {

    public final CustomToolbar toolbar;
    public final TextViewCustom[] titles = new TextViewCustom[3];

    public PeriodTabsHelper(Context context, View root, CustomToolbar toolbar, int style, int selectedPosition, int tabCount, String firstTitle, String secondTitle, String thirdTitle) {
        this.toolbar = toolbar;
        titles[0] = root.findViewById(R.id.title_tab_one);
        titles[1] = root.findViewById(R.id.title_tab_two);
        titles[2] = root.findViewById(R.id.title_tab_three);
        String[] texts = {firstTitle, secondTitle, thirdTitle};

        LinearLayout tabsContainer = root.findViewById(R.id.tabsContainer);
        LinearLayout linesContainer = root.findViewById(R.id.linesContainer);
        LinearLayout lineOne = root.findViewById(R.id.line_one);
        LinearLayout lineTwo = root.findViewById(R.id.line_two);
        if (tabsContainer != null) {
            tabsContainer.setWeightSum(tabCount);
        }
        if (linesContainer != null) {
            linesContainer.setWeightSum(tabCount);
        }

        for (int i = 0; i < titles.length; i++) {
            if (titles[i] == null) {
                continue;
            }
            titles[i].setVisibility(i < tabCount ? View.VISIBLE : View.GONE);
            titles[i].refreshTextSize();
            titles[i].setText(texts[i]);
            final int page = i;
            titles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PeriodTabsHelper.this.toolbar.getCurrentItem() != page) {
                        PeriodTabsHelper.this.toolbar.setCurrentItem(page);
                    }
                }
            });
        }

        int selectedText = ContextCompat.getColor(context, style == 2 ? R.color.dash_selected_tab_text_color : R.color.popup_text_color);
        int unselectedText = ContextCompat.getColor(context, style == 2 ? R.color.dash_unselected_tab_text_color : R.color.text_type_3_color);
        int lineColor = ContextCompat.getColor(context, R.color.popup_text_color);
        toolbar.setColors(unselectedText, selectedText, lineColor, lineColor, lineColor);
        toolbar.setViews(lineOne, lineTwo, titles[0], titles[1], titles[2]);
        toolbar.selectPage(Math.max(0, Math.min(selectedPosition, tabCount - 1)));
    }
}

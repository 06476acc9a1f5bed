package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.norvotix.french6000.R;
import com.norvotix.widgets.CustomToolbar;
import com.norvotix.widgets.textview.TextViewCustom;

/**
 * Binds a row of up to three tab titles (title_tab_one..three in tabsContainer, indicator line_one
 * / line_two in linesContainer) to a CustomToolbar pager: the titles and indicator follow the
 * pager, and a tap on a title turns to its page. Used by the statistics periods (day, week, month)
 * and the store tabs. style is the caller's kind of tabs (1 store, 2 statistics); count is the
 * number of tabs, the other titles are hidden.
 */
public class PeriodTabsHelper {

    public final TextViewCustom[] titles = new TextViewCustom[3];

    public PeriodTabsHelper(Context context, View root, final CustomToolbar toolbar, int style, int selected, int count, String... labels) {
        LinearLayout linesContainer = root.findViewById(R.id.linesContainer);
        View lineOne = root.findViewById(R.id.line_one);
        View lineTwo = root.findViewById(R.id.line_two);
        titles[0] = root.findViewById(R.id.title_tab_one);
        titles[1] = root.findViewById(R.id.title_tab_two);
        titles[2] = root.findViewById(R.id.title_tab_three);

        if (linesContainer != null) {
            linesContainer.setWeightSum(count);
        }

        for (int i = 0; i < titles.length; i++) {
            if (titles[i] == null) {
                continue;
            }
            if (i < count) {
                titles[i].setVisibility(View.VISIBLE);
                titles[i].setText(i < labels.length ? labels[i] : "");
                final int page = i;
                titles[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toolbar.setCurrentItem(page, true);
                    }
                });
            } else {
                titles[i].setVisibility(View.GONE);
            }
        }

        int lineColor = context.getResources().getColor(R.color.words_toolbar_background_color);
        toolbar.setColors(context.getResources().getColor(R.color.dash_unselected_tab_text_color),
                context.getResources().getColor(R.color.dash_selected_tab_text_color),
                lineColor, lineColor, lineColor);
        toolbar.setViews(lineOne, lineTwo, titles[0], titles[1], titles[2]);
        toolbar.selectPage(selected);
    }
}

package app.tabs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.norvotix.french6000.R;
import com.norvotix.widgets.StatsColorToolBar;
import com.norvotix.widgets.textview.TextViewCustom;

/**
 * Binds the app tabs of the Progress tab's statistics (title_tab_one..four and the indicator
 * line_one / line_two inside tabContainer) to the statistics pager: one title per page, the given
 * page selected, and a tap on a title turns to its page (the pager then animates the titles).
 */
public class TabLayoutSetup {

    public final TextViewCustom[] titles = new TextViewCustom[4];

    public TabLayoutSetup(Context context, LinearLayout tabContainer, final StatsColorToolBar pager, int currentTab, String... labels) {
        LinearLayout linesContainer = tabContainer.findViewById(R.id.linesContainer);
        View lineOne = tabContainer.findViewById(R.id.line_one);
        View lineTwo = tabContainer.findViewById(R.id.line_two);
        titles[0] = tabContainer.findViewById(R.id.title_tab_one);
        titles[1] = tabContainer.findViewById(R.id.title_tab_two);
        titles[2] = tabContainer.findViewById(R.id.title_tab_three);
        titles[3] = tabContainer.findViewById(R.id.title_tab_four);

        linesContainer.setWeightSum(labels.length);

        Integer[] colors = new Integer[labels.length];
        TextViewCustom[] shown = new TextViewCustom[labels.length];
        for (int i = 0; i < titles.length; i++) {
            if (i < labels.length) {
                titles[i].setVisibility(View.VISIBLE);
                titles[i].setText(labels[i]);
                final int page = i;
                titles[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pager.setCurrentItem(page, true);
                    }
                });
                colors[i] = context.getResources().getColor(R.color.words_toolbar_background_color);
                shown[i] = titles[i];
            } else {
                titles[i].setVisibility(View.GONE);
            }
        }

        pager.setColors(context.getResources().getColor(R.color.dash_unselected_tab_text_color),
                context.getResources().getColor(R.color.dash_selected_tab_text_color), colors);
        pager.setViews(lineOne, lineTwo, shown);
        pager.setupTabs(labels.length, currentTab);
    }
}

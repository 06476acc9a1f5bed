/*
 * Keeps the views of one RecyclerView row, each found by id once in the constructor, in public
 * final fields; the getters return the same references, so binding code can use either.
 */
package app.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.battery.batteryImageView;

/**
 * Rows 4 and 5 of the Progress tab. The active words row (performance_active_words) has the two
 * batteries and their buttons; in the daily challenge row these views are absent (null).
 */
public class StatsHolder extends RecyclerView.ViewHolder {

    public final View activeContainer;
    public final View containerBatteryWords;
    public final View makeItWords;
    public final batteryImageView batteryWords;
    public final View containerBatteryPhrases;
    public final View makeItPhrases;
    public final batteryImageView batteryPhrases;
    public final View infoBatteryBtn;
    public final View lockedContainer;

    /**
     * One holder type serves two layouts: findViewById returns null for each id the inflated
     * layout lacks, so in the daily challenge row the battery views and their buttons stay null
     * and binding code must check them before use.
     */
    public StatsHolder(View itemView) {
        super(itemView);
        activeContainer = itemView.findViewById(R.id.activeContainer);
        containerBatteryWords = itemView.findViewById(R.id.containerBatteryWords);
        // The field makeItWords holds the view with id makeItWordsBtn, and makeItPhrases below
        // holds makeItPhrasesBtn.
        makeItWords = itemView.findViewById(R.id.makeItWordsBtn);
        batteryWords = itemView.findViewById(R.id.batteryWords);
        containerBatteryPhrases = itemView.findViewById(R.id.containerBatteryPhrases);
        makeItPhrases = itemView.findViewById(R.id.makeItPhrasesBtn);
        batteryPhrases = itemView.findViewById(R.id.batteryPhrases);
        infoBatteryBtn = itemView.findViewById(R.id.infoBatteryBtn);
        lockedContainer = itemView.findViewById(R.id.lockedContainer);
    }

    /**
     * Each getter returns its field unchanged, null included.
     */
    public View getActiveContainer() {
        return activeContainer;
    }

    public View getContainerBatteryWords() {
        return containerBatteryWords;
    }

    public View getMakeItWords() {
        return makeItWords;
    }

    public batteryImageView getBatteryWords() {
        return batteryWords;
    }

    public View getContainerBatteryPhrases() {
        return containerBatteryPhrases;
    }

    public View getMakeItPhrases() {
        return makeItPhrases;
    }

    public batteryImageView getBatteryPhrases() {
        return batteryPhrases;
    }

    public View getInfoBatteryBtn() {
        return infoBatteryBtn;
    }

    public View getLockedContainer() {
        return lockedContainer;
    }
}

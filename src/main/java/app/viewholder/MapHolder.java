package app.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A Progress tab row of any other type (performance_map); it is not bound.
 */
public class MapHolder extends RecyclerView.ViewHolder {

    public MapHolder(View itemView) {
        super(itemView);
    }
}

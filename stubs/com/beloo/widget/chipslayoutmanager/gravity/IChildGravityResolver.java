// Stand-in (not the real ChipsLayoutManager library, which no registry serves): the vertical gravity of an
// item inside its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {

    int getItemGravity(int position);
}

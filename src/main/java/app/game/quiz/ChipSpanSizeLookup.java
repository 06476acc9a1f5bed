package app.game.quiz;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

/**
 * Gives every letter chip the same gravity (1), whatever its position.
 */
public class ChipSpanSizeLookup implements IChildGravityResolver {
        final LayoutListener listener;

        ChipSpanSizeLookup(LayoutListener listener){
            this.listener = listener;
        }

        @Override
        public int getItemGravity(int i) {
            return 1;
        }
    }

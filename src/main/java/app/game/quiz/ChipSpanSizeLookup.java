package app.game.quiz;

import layout.ChipSizeProvider;

/**
 * Gives every letter chip size 1, whatever its position.
 */
public class ChipSpanSizeLookup implements ChipSizeProvider {
        final LayoutListener listener;

        ChipSpanSizeLookup(LayoutListener listener){
            this.listener = listener;
        }

        @Override
        public int getSize(int i) {
            return 1;
        }
    }

package app.layout;

import f4.m_2;

/**
 * Treats a state as empty when both of its counts are zero.
 */
public class EmptyCheck {
    public static boolean isEmpty(m_2 state){
        // True only when d() and g() both return 0; either nonzero means not empty.
        return state.d()==0&&state.g()==0;
    }

}

package j5;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class a_2<R> implements Transition<R> {
    public static final a_2<?> INSTANCE = new a_2<>();
    public static final TransitionFactory<?> FACTORY = new Factory<>();

    /**
     * Unchecked cast: one shared instance serves every R, since type arguments are erased at
     * runtime.
     */
    public static <R> TransitionFactory<R> getFactory() {
        return (TransitionFactory<R>) FACTORY;
    }

    /** No transition runs: the resource is shown as it is. */
    @Override
    public boolean transition(R current, Transition.ViewAdapter adapter) {
        return false;
    }

    public static class Factory<R> implements TransitionFactory<R> {
        @Override
        public Transition<R> build(DataSource source, boolean isFirst) {
            return (Transition<R>) a_2.INSTANCE;
        }
    }
}

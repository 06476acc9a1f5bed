/*
 * A Glide transition that never animates anything. getFactory casts the one shared
 * NoAnimationFactory, whose build returns the shared NO_ANIMATION instance for every data source
 * and first-load flag.
 */
package j5;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class NoTransition<R> implements Transition<R> {
    public static final NoTransition<?> NO_ANIMATION = new NoTransition<>();
    public static final TransitionFactory<?> NO_ANIMATION_FACTORY = new NoAnimationFactory<>();

    public static <R> TransitionFactory<R> getFactory() {
        return (TransitionFactory<R>) NO_ANIMATION_FACTORY;
    }

    /** No transition runs: the resource is shown as it is. */
    @Override
    public boolean transition(R current, Transition.ViewAdapter adapter) {
        return false;
    }

    /**
     * It holds no state, so one instance serves every request.
     */
    public static class NoAnimationFactory<R> implements TransitionFactory<R> {
        @Override
        public Transition<R> build(DataSource source, boolean isFirst) {
            return (Transition<R>) NoTransition.NO_ANIMATION;
        }
    }
}

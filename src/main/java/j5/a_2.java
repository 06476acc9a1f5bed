package j5;

public class a_2<R> implements b_2<R> {
    public static final a_2<?> a = new a_2<>();
    public static final c_2<?> b = new a_3<>();

    /**
     * Unchecked cast: one shared instance serves every R, since type arguments are erased at
     * runtime.
     */
    public static <R> c_2<R> a() {
        return (c_2<R>) b;
    }

    public static class a_3<R> implements c_2<R> {
        @Override
        public b_2<R> a(o4.a_2 source, boolean isFirst) {
            return (b_2<R>) a_2.a;
        }
    }
}

package interpolator;

public class EaseInterpolator {
}

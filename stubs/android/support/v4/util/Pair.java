// Stand-in for android.support.v4.util.Pair (support-compat): a pair of two values.
package android.support.v4.util;

public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}

/*
 * Gives raw-typed access to Pairs.pairs; the cast changes only the static type.
 */
package unnamed;

import java.util.List;

public final class PairUtils {
    public static List<Pair> pairs(List list) {
        return (List) Pairs.pairs(list);
    }
}

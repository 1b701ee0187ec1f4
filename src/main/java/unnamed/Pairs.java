package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Pairs {
    /** Consecutive pairs of a closed loop, (last, first) included. */
    public static <T> List<Pair<T>> pairs(List<T> list) {
        List<Pair<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(new Pair<>(list.get(i), list.get((i + 1) % list.size())));
        }
        return result;
    }
}

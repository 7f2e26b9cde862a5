package u0;

import java.util.LinkedHashMap;
import java.util.Map;

import t0.j_2;

/** Kotlin's toMap over pairs, under the short name the callers use. */
public final class A_2 {
    private A_2() {
    }

    public static Map g(Iterable<j_2> pairs) {
        Map map = new LinkedHashMap();
        for (j_2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}

package u0;

import java.util.Collection;
import java.util.List;

import E0.l_2;
import kotlin.collections.CollectionsKt;

/** Kotlin's collection functions, under the short names the callers use. */
public final class k_2 {
    private k_2() {
    }

    public static List c() {
        return CollectionsKt.emptyList();
    }

    public static int h(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }

    public static boolean j(Iterable iterable, l_2 predicate) {
        return CollectionsKt.removeAll(iterable, item -> (Boolean) predicate.b(item));
    }

    public static List p(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }
}

package G0;

import kotlin.ranges.RangesKt;

import u0.z_2;

/** Kotlin's ranges, under the short name the callers use. */
public final class d_2 {
    private d_2() {
    }

    // The range from start until end, end excluded; its iterator is a z_2.
    public static Iterable<Integer> g(int start, int end) {
        return () -> new z_2(RangesKt.until(start, end).iterator());
    }
}

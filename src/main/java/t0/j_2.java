package t0;

/** Kotlin's Pair, under the short name the callers use. */
public final class j_2 {
    public final Object first;
    public final Object second;

    public j_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}

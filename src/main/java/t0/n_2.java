package t0;

/** Kotlin's "to", under the short name the callers use. */
public final class n_2 {
    private n_2() {
    }

    public static j_2 a(Object first, Object second) {
        return new j_2(first, second);
    }
}

package t0;

import kotlin.Result;

/** Kotlin's Result, under the short name the callers use: a value as is, or a failure. */
public final class k_2 {
    private k_2() {
    }

    public static Object a(Object value) {
        return value;
    }

    public static boolean c(Object result) {
        return result instanceof Result.Failure;
    }
}

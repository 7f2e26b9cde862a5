package t0;

import kotlin.ResultKt;

/** Kotlin's createFailure, under the short name the callers use. */
public final class l_2 {
    private l_2() {
    }

    public static Object a(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}

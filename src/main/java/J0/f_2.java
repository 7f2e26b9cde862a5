package J0;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Kotlin's string functions, under the short names the callers use. A set bit of the trailing mask
 * means the argument at that place takes Kotlin's default.
 */
public final class f_2 {
    private f_2() {
    }

    public static boolean f(String text, String prefix, boolean ignoreCase, int mask, Object unused) {
        return StringsKt.startsWith(text, prefix, (mask & 2) == 0 && ignoreCase);
    }

    public static boolean g(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean q(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static List A(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object unused) {
        return StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) == 0 ? limit : 0);
    }

    public static String H(String text, char delimiter, String missing, int mask, Object unused) {
        return StringsKt.substringBefore(text, delimiter, (mask & 2) == 0 ? missing : text);
    }

    public static String D(String text, char delimiter, String missing, int mask, Object unused) {
        return StringsKt.substringAfter(text, delimiter, (mask & 2) == 0 ? missing : text);
    }
}

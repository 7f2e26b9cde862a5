package J0;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** Kotlin's Charsets, under the short name the callers use. */
public final class c_2 {
    public static final Charset b = Charsets.UTF_8;

    private c_2() {
    }
}

package E0;

/** A function of one argument (Kotlin's Function1); b invokes it. */
public interface l_2 {
    Object b(Object argument);
}

package u0;

import java.util.Iterator;

import kotlin.collections.IntIterator;

/** Kotlin's IntIterator, under the short name the callers use; a() gives the next int. */
public final class z_2 implements Iterator<Integer> {
    private final IntIterator iterator;

    public z_2(IntIterator iterator) {
        this.iterator = iterator;
    }

    public int a() {
        return iterator.nextInt();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Integer next() {
        return a();
    }
}

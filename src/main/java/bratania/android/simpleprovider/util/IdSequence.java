package bratania.android.simpleprovider.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out IDs from a shared counter.
 */
public final class IdSequence {
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * @return the next even ID. If the current counter value is odd, the next one will be used.
     */

    public static final int nextEvenId() {
        int next;
        do {
            next = counter.getAndIncrement();
        } while (next % 2 != 0);

        return next;
    }

    /**
     * @return the next odd ID. If the current counter value is even, the next one will be used.
     */

    public static final int nextOddId() {
        int next;
        do {
            next = counter.getAndIncrement();
        } while (next % 2 != 1);

        return next;
    }

    /**
     * Gets the current value of the counter, then increase by one.
     */

    public static final int nextId() {
        return counter.getAndIncrement();
    }
}

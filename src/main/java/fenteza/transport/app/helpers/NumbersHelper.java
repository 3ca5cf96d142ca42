/*
 * Draws every number from one shared Random.
 */
package fenteza.transport.app.helpers;

import java.util.Random;

public class NumbersHelper {
    private static final Random random = new Random();

    /** A random int from min to max, both included. */
    public static int randomBetween(int min, int max) {
        // For (3, 5), nextInt(3) yields 0 to 2, giving 3 to 5; a max below min makes nextInt throw
        // IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }
}

/*
 * Picks a random int in min..max inclusive by redrawing 8-bit values until one fits.
 */
import java.util.Random;

final class BoundedRandom extends Random {
    public BoundedRandom() {}

    public final int nextInRange(int min, int max) {
        int i;
        for (i = super.next(8); i < min || i > max; i = super.next(8)) ;

        return i;
    }
}

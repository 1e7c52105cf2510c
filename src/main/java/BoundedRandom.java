import java.util.Random;

final class BoundedRandom extends Random {
    public BoundedRandom() {}

    public final int nextInRange(int x, int y) {
        int i;
        for (i = super.next(8); i < x || i > y; i = super.next(8)) ;

        return i;
    }
}

/*
 * Small integer helpers: unsigned byte handling, clamping, a random integer in an inclusive range,
 * and selection sorts of index arrays. Two of the sorts order entries by the y of
 * GameWorld.sprites. The sorts reorder the array passed in and return that same array, so callers
 * see the change either way. A single Random created with the class serves every randomBetween
 * call.
 */
import java.util.Random;

public final class MathUtil {
    private static Random random = new Random();

    static {
        // Sine tables that are built but never kept: 5-degree steps scaled by 10000, 1-degree steps scaled by 1024
        int[] sinBy5Degrees = {0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};
        int[] sinBy1Degree = {0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
    }

    /**
     * Reads two bytes as a big-endian unsigned 16-bit value. For example, high -1 and low 2 give
     * 255 << 8 | 2 = 65282. Masking low through toUnsigned keeps its sign bit from spreading over
     * the high byte.
     */
    public static int packBytes(byte high, byte low) {
        return toUnsigned(high) << 8 | toUnsigned(low);
    }

    /**
     * Only slots holding a visible sprite act as pivots, and only visible sprites are swapped into
     * them. Hidden entries therefore never move, while visible entries end up in ascending y order
     * within the slots they already held. Selection swaps are not stable, so equal y values keep
     * no set order.
     */
    public static int[] sortVisibleByY(int[] indices) {
        int length = indices.length;

        for(int i = 0; i < length - 1; ++i) {
            if (GameWorld.sprites[indices[i]].visible) {
                for(int j = i + 1; j < length; ++j) {
                    if (GameWorld.sprites[indices[j]].visible && GameWorld.sprites[indices[j]].y < GameWorld.sprites[indices[i]].y) {
                        int swap = indices[j];
                        indices[j] = indices[i];
                        indices[i] = swap;
                    }
                }
            }
        }

        return indices;
    }

    /**
     * Same swap-based sort, applied to every entry whatever its visibility, with O(n²)
     * comparisons. Arrays of length 0 or 1 come back untouched.
     */
    public static int[] sortByY(int[] indices) {
        int length = indices.length;

        for(int i = 0; i < length - 1; ++i) {
            for(int j = i + 1; j < length; ++j) {
                if (GameWorld.sprites[indices[j]].y < GameWorld.sprites[indices[i]].y) {
                    int swap = indices[j];
                    indices[j] = indices[i];
                    indices[i] = swap;
                }
            }
        }

        return indices;
    }

    /**
     * Sorts only values[0] to values[count-1] in ascending order. A count of 0 or 1 changes
     * nothing, and a count above the array length throws ArrayIndexOutOfBoundsException.
     */
    public static int[] sortFirstN(int[] values, int count) {
        for(int i = 0; i < count - 1; ++i) {
            for(int j = i + 1; j < count; ++j) {
                if (values[j] < values[i]) {
                    int swap = values[j];
                    values[j] = values[i];
                    values[i] = swap;
                }
            }
        }

        return values;
    }

    /**
     * Max is tested first, so when min equals max, as TileMap sets up for small maps, every input
     * returns that single value.
     */
    public static int clamp(int value, int min, int max) {
        return value > max ? max : (value < min ? min : value);
    }

    /**
     * Drops sign extension, so -1 becomes 255 and -128 becomes 128.
     */
    public static short toUnsigned(byte value) {
        return (short)(value & 255);
    }

    /**
     * Bounds may come in either order and both ends are included. For example, randomBetween(3, 1)
     * swaps them to 1..3 and returns 1 + next % 3, which is 1, 2 or 3.
     */
    public static int randomBetween(int first, int second) {
        if (second == first) {
            return first;
        } else {
            if (second < first) {
                int swap = second;
                second = first;
                first = swap;
            }

            int next = random.nextInt();
            next = next < 0 ? -next : next;
            return Math.abs(next % (second - first + 1)) + first;
        }
    }
}

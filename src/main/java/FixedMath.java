/**
 * Implements 24.8 fixed-point arithmetic, where a value is an int scaled by 256, with table-driven
 * sine, cosine and arctangent, a Newton square root and small vector helpers. Conversions round or
 * shift by 8 bits, and multiply and divide widen to long so the intermediate product or shifted
 * dividend does not overflow before rescaling. Trigonometry takes angles in fixed-point degrees,
 * returns results scaled by 256 and resolves them only to whole degrees through the sine and
 * tangent tables. The square root and arctangent both call fixedDivide, so they share its
 * clamping.
 */
public final class FixedMath {
    private static final int[] thresholds = new int[]{0x100, 0x2b7, 0x763, 0x1415, 0x3699};

    // sine of whole degrees 0..90, scaled by 256
    private static final short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61,
        66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146,
        150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204,
        207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 239, 240, 242, 243,
        244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256,};

    // tangent boundaries between whole degrees, scaled by 256; searched to get an arctangent
    private static final int[] tangentTable = {0, 2, 6, 11, 15, 20, 24, 29, 33, 38, 42, 47, 52, 56, 61,
        66, 71, 75, 80, 85, 90, 95, 100, 106, 111, 116, 122, 127, 133, 139, 144, 150, 156, 163, 169,
        175, 182, 189, 196, 203, 211, 218, 226, 234, 242, 251, 260, 269, 279, 289, 299, 310, 321, 333,
        345, 358, 372, 386, 401, 417, 434, 452, 471, 491, 513, 536, 561, 588, 618, 649, 684, 722, 765,
        811, 864, 923, 989, 1066, 1154, 1258, 1381, 1529, 1712, 1944, 2246, 2658, 3252, 4185, 5863,
        9776, 29334, 134217727,};

    private static int roundToUnit(int fixed) {
        // Adds half a unit (128) and clears the low 8 bits, so a value rounds to the nearest whole
        // unit with halves going up; e.g. 0x180 (1.5) becomes 0x200, and -0x180 becomes -0x100
        // because the mask rounds toward positive.
        return (fixed + (1 << 7)) & ~((1 << 8) - 1);
    }

    public final static int fixedToInt(int fixed) {
        return roundToUnit(fixed) >> 8;
    }

    public final static int intToFixed(int integer) {
        return integer << 8;
    }

    public final static int fromMilli(int integer, int milli) {
        // milli is thousandths of a unit; e.g. fromMilli(2, 500) = 512 + 128000 / 1000 = 640,
        // which is 2.5.
        return (integer << 8) + ((milli << 8) / 1000);
    }

    public final static int fixedMultiply(int a, int b) {
        // The product of two values scaled by 256 is scaled by 65536, so shifting right 8 rescales
        // it; e.g. 2.0 * 1.5 = 512 * 384 >> 8 = 768.
        return (int) (((long) a * (long) b) >> 8);
    }

    public final static int fixedDivide(int a, int b) {
        long fixedA = (((long) a) << 8);
        long result = fixedA / b;
        // Results outside int range are clamped symmetrically to plus or minus 0x7fffffff; a zero
        // divisor still throws ArithmeticException from the long division.
        if (result > (0x7fffffff)) {
            return (0x7fffffff);
        }
        if (result < -(0x7fffffff)) {
            return -(0x7fffffff);
        }
        return (int) result;
    }

    private static int newtonSqrt(int number, int iterations) {
        if (number == 0) {
            return 0;
        }
        // Starts from (n + 1.0) / 2 and averages root with n / root each pass; e.g. for 4.0 (1024)
        // the guess 640 becomes (640 + 409) >> 1 = 524, about 2.05.
        int root = (number + (1 << 8)) >> 1;
        for (int i = 0; i < iterations; i++) {
            root = (root + fixedDivide(number, root)) >> 1;
        }
        return root;
    }

    public final static int sqrtFixed(int number) {
        return newtonSqrt(number, 16);
    }

    public final static int sinFixed(int angle) {
        int fullCircle = 360 << 8;
        // Reduces the angle into 0..360 degrees, adding a full circle when the remainder is
        // negative, since % keeps the dividend's sign.
        angle = angle % fullCircle;
        if (angle < 0) {
            angle += fullCircle;
        }
        // Each quadrant folds onto the 0..90 table and the lower half negates; e.g. 200 degrees
        // reads index 20 and returns -87.
        if (angle <= (90 << 8)) {
            return sineTable[fixedToInt(angle)];
        } else if (angle <= (180 << 8)) {
            return sineTable[(180) - fixedToInt(angle)];
        } else if (angle <= (270 << 8)) {
            return -sineTable[fixedToInt(angle) - 180];
        } else {
            return -sineTable[360 - fixedToInt(angle)];
        }
    }

    public final static int cosFixed(int angle) {
        // Uses cos(a) = sin(90 - a), so it inherits sinFixed's reduction and whole-degree
        // resolution.
        return sinFixed((90 << 8) - angle);
    }

    private static int atanTableIndex(int ratio) {
        boolean isNegative = ratio < 0;
        if (isNegative) {
            ratio = -ratio;
        }
        int low = 0;
        int high = tangentTable.length - 1;
        int mid = 0;
        // Binary search keeps tangentTable[low] <= ratio < tangentTable[high], ending at the
        // whole-degree arctangent; e.g. ratio 256 (tan 1.0) lies between 251 and 260, giving 45
        // degrees.
        while ((low + 1) != high) {
            mid = (low + high) >> 1;
            if (ratio < tangentTable[mid]) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return (isNegative ? -low : low) << 8;
    }

    public final static int atan2Fixed(int y, int x) {
        int fullCircle = 360 << 8;
        // Negative x adds 180 degrees, so results are not normalised; e.g. y = 1, x = -1 gives 135
        // degrees, and x = 0 gives 90, -90 or 0.
        if (x > 0) {
            return atanTableIndex(fixedDivide(y, x));
        }
        if (x < 0) {
            return (fullCircle / 2) + atanTableIndex(fixedDivide(y, x));
        }
        if (y == 0) {
            return 0;
        }
        return (y > 0) ? (fullCircle / 4) : (-fullCircle / 4);
    }

    public final static int[] subtractVectors(int x1, int y1, int x2, int y2) {
        return new int[]{x1 - x2, y1 - y2};
    }

    public final static int crossProduct(int[] v1, int[] v2) {
        // Returns the z component of the 2D cross product; its sign tells on which side of v1 the
        // vector v2 lies.
        return v1[0] * v2[1] - v1[1] * v2[0];
    }
}
